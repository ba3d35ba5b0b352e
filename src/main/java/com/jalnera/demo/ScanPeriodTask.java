/*
 * Runs a background thread that repeatedly scans for BLE advertisements carrying the lock service
 * UUID. For each such device it sends an ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3 broadcast
 * with the device's address. Each cycle scans for 5 seconds, then pauses for 1 second. The
 * broadcast cache is cleared at the start of every cycle, so a device can be announced again in
 * the next one. A partial wake lock keeps the CPU running until terminate sets stop and the loop
 * ends.
 */
package com.jalnera.demo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.jalnera.utils.Constants;
import com.jalnera.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

public class ScanPeriodTask extends Thread {
	/**
	 * Held weakly so the thread does not keep the context alive; broadcasts are skipped once it is
	 * gone.
	 */
	private WeakReference<Context> mContextRef;
	/**
	 * Volatile so the loop sees the write that terminate makes from another thread.
	 */
	volatile boolean stop = false;
	/**
	 * A Hashtable is synchronized, so the scan callback and the loop's clear can use it from
	 * different threads.
	 */
	private Map<String, Boolean> mBroadcastCache;
	private boolean sleepExtra = false;
	
	BluetoothAdapter mBluetoothAdapter;
	
	private void debug(String text) {
		Utils.debug(this.getClass().getName(), text);
	}
	
	// Broadcasts each lock device once per scan period
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

			if (Utils.findUUIDs(Constants.SERVICE_BLE_LOCK, scanRecord)) {
				if (mBroadcastCache.get(device.getAddress()) == null) {
					Context c = mContextRef.get();
					if (c != null) {
						debug("***** Event for Raising Constants.ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3");					
						Intent intent = new Intent(Constants.ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3);
						intent.putExtra("address", device.getAddress());
						c.sendBroadcast(intent);
						debug("send broadcast for device " + device.getAddress());
						mBroadcastCache.put(device.getAddress(), true);
						sleepExtra = true;
					}
				}
			}
		}
	};	
	
	private int randomNumber;
	
	public ScanPeriodTask(Context context) {
		mContextRef = new WeakReference<Context>(context);
		setName("ScanPeriodTask");
		mBroadcastCache = new Hashtable<String, Boolean>();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Random random = new Random();
		randomNumber = random.nextInt(100);
	}
	
	/**
	 * The loop sees stop only after its current sleeps end, so up to about 6 seconds (5000 + 1000
	 * ms) can pass before the wake lock is released.
	 */
	public void terminate() {
		stop = true;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}
	
	@Override
	public void run() {
		PowerManager.WakeLock wakeLock = null;		
		Context c = mContextRef.get();
		if (c != null) {
			PowerManager powerManager = (PowerManager) c.getSystemService(Context.POWER_SERVICE);

			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ScanPeriodTask");
			wakeLock.acquire();	
		}
		
		while (stop == false) {
			try {

				debug("************ Clearing broadcast cache = " + randomNumber);
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				mBroadcastCache.clear();
				
				// 5 seconds of scanning, then 1 second with the scan stopped.
				Thread.sleep(5000L);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);

				Thread.sleep(1000);
				sleepExtra = false;
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (wakeLock != null) {
			wakeLock.release();
		}
	}
}
