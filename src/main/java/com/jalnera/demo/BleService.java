/*
 * Runs a bound Android service that tracks the saved lock devices, keeps a request operator and a
 * periodic scan task alive while the Bluetooth adapter is on, and turns broadcast events into
 * device status changes. onCreate loads the device list from the database, registers the service
 * as an adapter-state listener and as a receiver for adapter and lock actions, and starts both
 * workers if the adapter is already enabled. Adapter on/off broadcasts fan out through the weak
 * listener list to onBTAdapterStateOn and onBTAdapterStateOff, which restart or tear down the
 * workers. Scan results for the lock service are rebroadcast as device-found events. The receiver
 * uses these, along with the connection and unlock events, to add devices, update statuses, store
 * a per-address status string in shared preferences and ask the list view to refresh.
 */
package com.jalnera.demo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.jalnera.db.DB;
import com.jalnera.demo.LockDevice.LockDeviceStatus;
import com.jalnera.fragment.DeviceFragment;
import com.jalnera.utils.Constants;
import com.jalnera.utils.Utilities;
import com.jalnera.utils.Utils;
import com.jalnera.widget.OnBTAdapterStateChangeListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BleService extends Service implements OnBTAdapterStateChangeListener {

	private final static String tag = "BleService";
	public void debug(String message) {
		Utils.debug(tag, message);
	}

	/**
	 * Returned from onBind; a client in the same process casts the IBinder to this type and calls
	 * getBleService to reach the instance stored in onCreate.
	 */
	public class BleBinder extends Binder {
		public BleService getBleService() {
			return mBleService;
		}
	}
	int requestValue=0;
	BleService mBleService;

	/**
	 * Set by onStartCommand and cleared by onDestroy, so it stays false if the service was only
	 * bound and never started.
	 */
	public static boolean isRunning = false;
	private List<LockDevice> mLockDeviceList;
	/**
	 * Maps each device address to the time in milliseconds when it was last reported as found; the
	 * scan callback uses it to throttle repeat reports.
	 */
	private Map<String, Long> mScanMap;
	/**
	 * Static so other classes can reach the current operator; startGattOperator replaces it and
	 * stopGattOperator sets it to null, so it is null while the adapter is off.
	 */
	public static GattOperator mGattOperator;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Held through weak references so a listener that is otherwise unreachable can be collected;
	 * entries whose referent is gone are skipped when notifying.
	 */
	private List<WeakReference<OnBTAdapterStateChangeListener>> mBTAdapterStateListeners;

	private ScanPeriodTask mScanPeriodTask;

	private Binder mBinder = new BleBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Overload for actions that need no extras, used here for the list refresh action.
	 */
	public void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		debug("BleService onCreate");

		mScanMap = new Hashtable<String, Long>();

		mBleService = this;
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on a device without Bluetooth, which is why startup checks for
		// null before starting the workers.
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mLockDeviceList = DB.getAllLockDevices();

		// The service registers itself, so its own onBTAdapterStateOn/Off run on adapter
		// broadcasts just like any other listener's.
		addBTAdatperStateChangeListener(this);

		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(Constants.ACTION_DEVICE_FOUND);
		intentFilter.addAction(Constants.ACTION_GATT_CONNECTED);
		intentFilter.addAction(Constants.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(Constants.ACTION_DEVICE_UNLOCKING);
		intentFilter.addAction(Constants.ACTION_DEVICE_UNLOCK_SUCCESS);
		intentFilter.addAction(Constants.ACTION_DEVICE_UNLOCK_FAILED);
		intentFilter.addAction(Constants.ACTION_DEVICE_CONNECTING);
		intentFilter.addAction(Constants.ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3);
		// Android 13 and later require an exported flag for runtime receivers;
		// RECEIVER_NOT_EXPORTED still lets system broadcasts such as the adapter state change
		// through while blocking other apps.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
		// Workers start here only if Bluetooth is already on; otherwise they wait for the STATE_ON
		// broadcast.
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				startGattOperator();
				startPeriodScan();
			}
		}

	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		debug("onStartCommand");
		debug("onBleService Start");

		isRunning = true;
		// The system will not recreate the service after killing it; the application starts it
		// again through launchBleService.
		return START_NOT_STICKY;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		debug("onBleService Stop");
		debug("BleService onDestroy");
		isRunning = false;
		// Listening stops first so that no adapter or lock broadcast can restart a worker during
		// teardown; then scanning stops, every device is marked disconnected in memory only, and
		// the operator stops last.
		removeBTAdapterStateChangeListener(this);
		unregisterReceiver(mReceiver);
		stopPeriodScan();

		if (mLockDeviceList != null) {
			for (LockDevice device : mLockDeviceList) {
				device.setDeviceStatus(LockDeviceStatus.StatusDisconnect);
			}
			sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
			debug("end stoping status checker");
		}

		stopGattOperator();
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.e("onLeScan","rssi = "+rssi+", name:"+device.getName());
			// Only advertisements whose scan record carries the lock service UUID are reported;
			// all others are just logged.
			if (Utils.findUUIDs(Constants.SERVICE_BLE_LOCK,scanRecord)) {
				String address = device.getAddress();
				long curt = System.currentTimeMillis();
				// report the same device at most once every 3 seconds
				if (mScanMap.containsKey(address)) {
					long last = mScanMap.get(address);
					// With a last report at 10,000 ms, a result at 12,500 ms is dropped without
					// touching the stored time, and one at 13,001 ms is reported and becomes the
					// new reference.
					if (curt - last > 3000) {
						mScanMap.put(address, curt);
					Intent intent = new Intent(Constants.ACTION_DEVICE_FOUND);
					intent.putExtra("address", device.getAddress());
					sendBroadcast(intent);
					}
				} else {
					mScanMap.put(address, curt);
					Intent intent = new Intent(Constants.ACTION_DEVICE_FOUND);
					intent.putExtra("address", device.getAddress());
					sendBroadcast(intent);
				}
			}
		}
	};

	private void startGattOperator() {

		// Stopping any previous operator first keeps at most one running, even if an adapter-on
		// event arrives while one is already active.
		stopGattOperator();
		mGattOperator = new GattOperator(this);
		mGattOperator.start();
	}

	private void stopGattOperator() {
		if (mGattOperator != null) {
			mGattOperator.terminate();
			mGattOperator = null;
		}
	}

	@Override
	public void onBTAdapterStateOn() {
		// Startup is delayed one second after STATE_ON and runs on the timer's own thread; the
		// timer cancels itself after its single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {

				startGattOperator();
				startPeriodScan();
				timer.cancel();
			}
		}, 1000);

	}

	@Override
	public void onBTAdapterStateOff() {
		// Same teardown as onDestroy except the listener and receiver stay registered, so a later
		// STATE_ON can start the workers again.
		stopPeriodScan();
		stopGattOperator();
		if (mLockDeviceList != null) {
			for (LockDevice device : mLockDeviceList) {
				device.setDeviceStatus(LockDeviceStatus.StatusDisconnect);
			}
			sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
			debug("end stoping status checker");
		}
	}
	/**
	 * While the operator is null, such as when the adapter is off, the request is dropped without
	 * notice.
	 */
	public void addBlerequest(BleRequest request) {
		if (mGattOperator != null) {

			mGattOperator.addBlerequest(request);

		}
	}
	public List<LockDevice> getLockDeviceList() {
		return mLockDeviceList;
	}

	private void startPeriodScan() {
		stopPeriodScan();
		mScanPeriodTask = new ScanPeriodTask(this);
		mScanPeriodTask.start();
	}
	private void stopPeriodScan() {
		if (mScanPeriodTask != null) {
			mScanPeriodTask.terminate();
			mScanPeriodTask = null;
		}
	}
	/**
	 * Linear search that compares addresses case-insensitively and returns the first match or
	 * null; address must not be null.
	 */
	public LockDevice findLockDevice(String address) {
		LockDevice device = null;
		for (LockDevice ld : mLockDeviceList) {
			if (ld.getDeviceAddress().toLowerCase(Locale.ENGLISH).equals(address.toLowerCase(Locale.ENGLISH))) {
				device = ld;
				break;
			}
		}
		return device;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	public void startScan() {
		// startScan and stopScan share one callback object, so stopScan ends the scan that
		// startScan began; both need a non-null adapter.
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}
	public void stopScan() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	/**
	 * Adds a listener at most once by identity; entries whose referent has been cleared are not
	 * pruned.
	 */
	public void addBTAdatperStateChangeListener(OnBTAdapterStateChangeListener listener) {
		if (mBTAdapterStateListeners == null) {
			mBTAdapterStateListeners = new ArrayList<WeakReference<OnBTAdapterStateChangeListener>>();
		}
		for (WeakReference<OnBTAdapterStateChangeListener> listenerRef : mBTAdapterStateListeners) {
			if (listenerRef.get() != null && listenerRef.get() == listener) {
				return;
			}
		}
		mBTAdapterStateListeners.add(new WeakReference<OnBTAdapterStateChangeListener>(listener));
	}

	/**
	 * Removes the first entry holding this listener and returns at once, so iteration never
	 * continues over the changed list.
	 */
	public void removeBTAdapterStateChangeListener(OnBTAdapterStateChangeListener listener) {
		if (mBTAdapterStateListeners != null) {
			for (WeakReference<OnBTAdapterStateChangeListener> listenerRef : mBTAdapterStateListeners) {
				if (listenerRef.get() != null && listenerRef.get() == listener) {
					listenerRef.clear();
					mBTAdapterStateListeners.remove(listenerRef);
					return;
				}
			}
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			debug("action = " + action);
			debug("BluetoothAdapter.ACTION_STATE_CHANGED = " + BluetoothAdapter.ACTION_STATE_CHANGED);
			debug("mBTAdapterStateListeners = " + mBTAdapterStateListeners);
			// Adapter transitions are acted on only at TURNING_OFF, which stops the workers before
			// the radio is fully off, and at ON; the other states are only logged.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				if (mBTAdapterStateListeners != null) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					debug("state = " + state);
					switch (state) {
					case BluetoothAdapter.STATE_OFF:
						debug("BluetoothAdapter.STATE_OFF");

						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						debug("BluetoothAdapter.STATE_TURNING_OFF");
						for (WeakReference<OnBTAdapterStateChangeListener> listenerRef : mBTAdapterStateListeners) {
							if (listenerRef.get() != null) {
								listenerRef.get().onBTAdapterStateOff();
							}
						}

						break;
					case BluetoothAdapter.STATE_ON:
						debug("BluetoothAdapter.STATE_ON");
						for (WeakReference<OnBTAdapterStateChangeListener> listenerRef : mBTAdapterStateListeners) {
							if (listenerRef.get() != null) {
								listenerRef.get().onBTAdapterStateOn();
							}
						}

						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						debug("BluetoothAdapter.STATE_TURNING_ON");

						break;
					case BluetoothAdapter.STATE_CONNECTING:
						debug("BluetoothAdapter.STATE_CONNECTING");

						break;

					}

				}


			} else if (Constants.ACTION_GATT_CONNECTED.equals(action)) {
				debug("bleServiceAction = ACTION_GATT_CONNECTED");
				String address = intent.getStringExtra("address");

				LockDevice lockDevice = findLockDevice(address);
				// The preference is written even when the address is not a saved lock; only the
				// connected and connecting events also write the device to the database.
				Utilities.setSharedPreferencesString(BleService.this, "deviceStatus_" + address, "connected");

				if (lockDevice != null) {
					lockDevice.setDeviceStatus(LockDeviceStatus.StatusConnected);
					DB.updateLockDevice(lockDevice);
					sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
				}
				debug("Lock is connected ******************** ");

			} else if (Constants.ACTION_DEVICE_CONNECTING.equals(action)) {
				debug("bleServiceAction = ACTION_GATT_CONNECTING");
				String address = intent.getStringExtra("address");
				LockDevice lockDevice = findLockDevice(address);
				if (lockDevice != null) {
					lockDevice.setDeviceStatus(LockDeviceStatus.StatusConnecting);
					DB.updateLockDevice(lockDevice);
					sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
				}

			} else if (Constants.ACTION_GATT_DISCONNECTED.equals(action)) {
				Log.e("bleServiceAction", "bleServiceAction = ACTION_GATT_DISCONNECTED");
				
				String address = intent.getStringExtra("address");
				Utilities.setSharedPreferencesString(BleService.this, "deviceStatus_" + address, "disconnected");
				LockDevice lockDevice = findLockDevice(address);
				if (lockDevice != null) {
					lockDevice.setDeviceStatus(LockDeviceStatus.StatusDisconnect);
					sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
				}

			} else if (Constants.ACTION_DEVICE_UNLOCKING.equals(action)) {
				Log.e("bleServiceAction", "bleServiceAction = ACTION_DEVICE_UNLOCKING");


				String address = intent.getStringExtra("address");
				Utilities.setSharedPreferencesString(BleService.this, "deviceStatus_" + address, "unlocking");
				LockDevice lockDevice = findLockDevice(address);
				if (lockDevice != null) {
					lockDevice.setDeviceStatus(LockDeviceStatus.StatusUnlocking);
					sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
				}

			} else if (Constants.ACTION_DEVICE_UNLOCK_SUCCESS.equals(action)) {
				Log.e("bleServiceAction", "bleServiceAction = ACTION_DEVICE_UNLOCK_SUCCESS");


				String address = intent.getStringExtra("address");
				Utilities.setSharedPreferencesString(BleService.this, "deviceStatus_" + address, "unlocksuccess");
				LockDevice lockDevice = findLockDevice(address);
				if (lockDevice != null) {
					lockDevice.setDeviceStatus(LockDeviceStatus.StatusUnlocked);
					sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
				}

			} else if (Constants.ACTION_DEVICE_UNLOCK_FAILED.equals(action)) {
				Log.e("bleServiceAction", "bleServiceAction = ACTION_DEVICE_UNLOCK_FAILED");

				String address = intent.getStringExtra("address");
				Utilities.setSharedPreferencesString(BleService.this, "deviceStatus_" + address, "unlockfailed");
				LockDevice lockDevice = findLockDevice(address);
				if (lockDevice != null) {
					lockDevice.setDeviceStatus(LockDeviceStatus.StatusUnlockFailed);
					sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
					// After a failed unlock, a disconnect request for the same address is queued.
					Log.e(tag, "unlockFailed = RequestType.TypeDisconnect");
					BleRequest mBleRequest =
							new BleRequest(BleRequest.RequestType.TypeDisconnect);
					mBleRequest.setDeviceAddress(address);
					mGattOperator.addBlerequest(mBleRequest);
				}

			} else if (Constants.ACTION_DEVICE_FOUND.equals(action)) {
				String address = intent.getStringExtra("address");
				debug("found device, address = " + address);

				// Only addresses that are not yet saved are handled; a found device that is
				// already known is ignored here.
				LockDevice lockDevice = findLockDevice(address);
				if (lockDevice == null) {

					Log.e("lockDevice","lockDevice == null");
					// pick the first default lock name that is not used yet
							int idx = 1;
					// The scan restarts after each name clash: with saved names prefix+2 and
					// prefix+1, idx goes from 1 to 2 to 3, and the pass that finds no prefix+3
					// ends the loop.
					while (true) {
						boolean is_idx_used = false;
						for (LockDevice ld : mLockDeviceList) {
							if (ld.getDeviceName().equals(Constants.LockNamePrefix + idx)) {
								idx++;
								is_idx_used = true;
								break;
							}
						}
						if (!is_idx_used) {
							break;
						}
					}

					String name =  Constants.LockNamePrefix + idx;

					// A new device is saved only while the fragment's add-lock flag is set;
					// clearing the flag afterwards means only the first unknown lock found is
					// added per request, and the dialog is closed before the connect request is
					// queued.
					if(DeviceFragment.isAddLock) {
						LockDevice device = new LockDevice(name, address,null, false);
						mLockDeviceList.add(device);

						DB.saveLockDevice(device);
						sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW);
       if(DeviceFragment.mScanDialog!=null){
		   DeviceFragment.mScanDialog.dismiss();
	   }
						DeviceFragment.isAddedLock=true;
						DeviceFragment.isAddLock=false;
						Log.e("lockDevice","lockDevice != null");
						debug("***** Requesting to TypeConnect in ACTION_DEVICE_FOUND");
						BleRequest mBleRequest =
								new BleRequest(BleRequest.RequestType.TypeConnect);
						mBleRequest.setDeviceAddress(address);
						if (mGattOperator != null) {
							mGattOperator.addBlerequest(mBleRequest);
						}
						Log.e("requestValue", "requestValue" + requestValue + "1");
						Utilities.setSharedPreferencesBoolean(BleService.this, "deviceConnection" + address, true);
					}
				}
			}else if(Constants.ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3.endsWith(action)){
				String address = intent.getStringExtra("address");
				LockDevice lockDevice = findLockDevice(address);
				if(lockDevice != null){
					if(lockDevice.getDeviceStatus() == LockDeviceStatus.StatusDisconnect){
						debug("***** Requesting to TypeConnect in ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3");
						BleRequest mBleRequest =
								new BleRequest(BleRequest.RequestType.TypeConnect);
						mBleRequest.setDeviceAddress(address);
						if (mGattOperator != null) {
							mGattOperator.addBlerequest(mBleRequest);
						}
						Log.e("requestValue", "requestValue" + requestValue + "1");
					}
				}
			}

		}
	};

}
