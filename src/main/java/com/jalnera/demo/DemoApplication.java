/*
 * Starts and binds the BLE service when the application starts and gives the rest of the app one
 * place to reach it. onCreate applies font overrides and initialises the database before launching
 * the service. Requests made before the binding completes are queued and replayed in
 * onServiceConnected. Device lookups made during that window return null and trigger another
 * launch attempt.
 */
package com.jalnera.demo;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.jalnera.db.DB;
import com.jalnera.demo.BleService.BleBinder;
import com.jalnera.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DemoApplication extends Application {
	private final String tag = this.getClass().getName();
	protected void debug(String message) {
		Utils.debug(tag, message);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// The same font file is registered under each of these typeface names.
		debug("***** Overriding font");
		Utils.overrideFont(getApplicationContext(), "SERIF", "fonts/Dosis-Medium.ttf");
		Utils.overrideFont(getApplicationContext(), "DEFAULT", "fonts/Dosis-Medium.ttf");
		Utils.overrideFont(getApplicationContext(), "MONOSPACE", "fonts/Dosis-Medium.ttf");
		Utils.overrideFont(getApplicationContext(), "SANS_SERIF", "fonts/Dosis-Medium.ttf");
		Utils.overrideFont(getApplicationContext(), "Comic Sans", "fonts/Dosis-Medium.ttf");
		Utils.overrideFont(getApplicationContext(), "Comic_Sans", "fonts/Dosis-Medium.ttf");
		Utils.overrideFont(getApplicationContext(), "COMIC_SANS", "fonts/Dosis-Medium.ttf");
		Utils.overrideFont(getApplicationContext(), "COMIC SANS", "fonts/Dosis-Medium.ttf");
		DB.initDB(getApplicationContext());
		launchBleService();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	private BleService mBleService;
	// requests added before the service is bound, handed on once it is
	private List<BleRequest> mPendingRequests = new ArrayList<BleRequest>();

	/**
	 * Returns null while unbound instead of waiting for the binding, so the caller has to try
	 * again later.
	 */
	public LockDevice findLockDeviceByAddress(String address) {

		LockDevice device = null;
		if (mBleService != null) {
			device = mBleService.findLockDevice(address);
		} else {
			launchBleService();
		}
		return device;
	}
	/**
	 * Queued requests keep their order and are handed to the service in that order once it is
	 * bound.
	 */
	public void addBlerequest(BleRequest request) {
		if (mBleService != null) {
			mBleService.addBlerequest(request);
		} else {
			mPendingRequests.add(request);
			launchBleService();
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		private String tag = "ServiceConnection";

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes later requests queue again and trigger a new launch.
			mBleService = null;
			Log.d(tag, "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only because the service runs in this process and returns its local
			// BleBinder.
			BleBinder binder = (BleBinder) service;
			mBleService = binder.getBleService();
			for (BleRequest request : mPendingRequests) {
				mBleService.addBlerequest(request);
			}
			mPendingRequests.clear();
			Log.d(tag, "onServiceConnected");
		}
	};

	public void launchBleService(){

		debug("in launchBleService");
		// On Android 6 and later, nothing is started or bound unless all four permissions are
		// granted; a later call tries again.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			debug("checking permission");
			String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION};
			if (hasPermissions(this, PERMISSIONS)) {
				debug("permission granted and creating intet");
				Intent serviceIntnt = new Intent(this, BleService.class);
				startService(serviceIntnt);
				// Flag 0 means the binding does not create the service by itself; it relies on the
				// startService call just before it.
				this.bindService(serviceIntnt, connection, 0);
			}
		}else{
			debug("No permission required creating service intent");
			Intent serviceIntnt = new Intent(this, BleService.class);
			startService(serviceIntnt);
			this.bindService(serviceIntnt, connection, 0);
		}


	}
	/**
	 * Unbinds only when currently bound; since the service was also started, unbinding alone does
	 * not stop it.
	 */
	public void unbindService(){
		if(mBleService!=null){
			unbindService(connection);
			mBleService = null;
		}
	}



	/**
	 * Returns true below Android 6, when context or permissions is null, or when the array is
	 * empty; otherwise returns false at the first permission that is not granted.
	 */
	public boolean hasPermissions(Context context, String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				debug("checking permission = "+permission+" = "+(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED));
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

}
