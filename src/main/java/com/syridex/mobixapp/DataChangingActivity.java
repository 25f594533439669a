/*
 * Screen of data-exchange buttons, each of which currently only shows a toast. onCreate reads the
 * temp directory name and debug flag from string resources and creates FileReadWriter and
 * DBDataSaver. It also gets the ServiceConnector instance, hands it tvOut as its output view, and
 * obtains the ORMLite helper. onDestroy releases both DBDataSaver's helper and the one this
 * activity acquired through getHelper.
 */
package com.syridex.mobixapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syridex.mobixapp.connectors.DBDataSaver;
import com.syridex.mobixapp.connectors.FileReadWriter;
import com.syridex.mobixapp.connectors.MyOpenHelper;
import com.syridex.mobixapp.connectors.ServiceConnector;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DataChangingActivity extends Activity {
	TextView tvOut;
	StringBuilder builder;
	Context context;
	String appDir = "";
	boolean showDebugInfo = false;
	FileReadWriter frw = null;
	DBDataSaver dbdatasaver = null;
	ServiceConnector serviceconnector = null;
	MyOpenHelper databaseHelper = null;

	ActionBar aBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datachanging);

		context = this;
		appDir = context.getString(R.string.app_dir_temp);
		// Boolean.valueOf gives true only for the text "true" in any letter case; any other
		// resource value gives false.
		showDebugInfo = Boolean.valueOf(context
				.getString(R.string.show_debug_info));
		builder = new StringBuilder();

		tvOut = (TextView) findViewById(R.id.tvOutTV);
		// Lets tvOut scroll when the appended output grows taller than the view.
		tvOut.setMovementMethod(ScrollingMovementMethod.getInstance());

		frw = new FileReadWriter(context);
		dbdatasaver = new DBDataSaver(context);

		serviceconnector = ServiceConnector.getInstance(context);
		databaseHelper = getHelper();
		// ServiceConnector writes its output into this activity's TextView.
		serviceconnector.setOutTextView(tvOut);

		aBar = getActionBar();
		if (aBar != null)
			aBar.setHomeButtonEnabled(true);

	}

	/**
	 * Dispatches by view id; all six known ids show the same toast, and any other id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLoadAll:
			Toast.makeText(getApplicationContext(),
					"Функция недоступна в демо-версии", Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.updateGoods:
			Toast.makeText(getApplicationContext(),
					"Функция недоступна в демо-версии", Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.loadAllFiles:
			Toast.makeText(getApplicationContext(),
					"Функция недоступна в демо-версии", Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.loadSurveys:
			Toast.makeText(getApplicationContext(),
					"Функция недоступна в демо-версии", Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.sendSurveys:
			Toast.makeText(getApplicationContext(),
					"Функция недоступна в демо-версии", Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.sendOrders:
			Toast.makeText(getApplicationContext(),
					"Функция недоступна в демо-версии", Toast.LENGTH_LONG)
					.show();
			break;
		}
	}

	/** Creating menu for Action Bar **/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.data_changing_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity directly, and the superclass result is returned for every
		// item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// DBDataSaver's helper is released first, then this activity's own.
		super.onDestroy();
		dbdatasaver.releaseHelper();
		releaseHelper();
	}

	/**
	 * Appends info on a new line to the text already in tvOut and does nothing while tvOut is
	 * null.
	 */
	void Log(Object info) {
		if (tvOut != null)
			tvOut.setText(tvOut.getText() + "\n" + info);
	}

	public MyOpenHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					MyOpenHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Releases only when a helper is held, then clears the field so a repeated call does not
	 * release twice and a later getHelper acquires afresh.
	 */
	public void releaseHelper() {
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
		}
		databaseHelper = null;

	}

}
