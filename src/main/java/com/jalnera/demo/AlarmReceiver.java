/*
 * On each broadcast it reads "run_in_background" from the "setting" preferences and, if true,
 * starts BleService; starting a service that is already running only delivers another start
 * request.
 */
package com.jalnera.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnera.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver{
	private String tag = getClass().getName();

	protected void debug(String info) {
		Utils.debug(tag, info);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		debug("onReceive, curt = "+ System.currentTimeMillis());
		
		// read shared preference
		SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// A missing key counts as false, so the service is not started.
		boolean val = sp.getBoolean("run_in_background", false);
		
		if (val) {
			debug("need run in background, check ble service is running");
			
			Intent i = new Intent(context, BleService.class);
			context.startService(i);

		}
	}
}
