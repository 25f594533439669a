package com.syridex.mobixapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its entries edit the default shared preferences "orders", "blanks" and
 * "contragents", which the orders, surveys and contragents screens show as their titles.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
