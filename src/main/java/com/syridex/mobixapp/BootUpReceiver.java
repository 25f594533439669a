/*
 * Shows a short toast saying the system has loaded and the app is running each time this receiver
 * gets a broadcast.
 */
package com.syridex.mobixapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BootUpReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Toast.makeText(context, "Система загружена. MobiBCD работает", Toast.LENGTH_SHORT).show();
  }
}
