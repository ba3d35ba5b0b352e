/*
 * Runs a worker thread that carries out Bluetooth LE operations on lock devices one request at a
 * time. Callers queue requests with addBlerequest, and run() takes them in order and dispatches
 * each by type to connect, disconnect, notification, unlock, login, register, password-change,
 * battery or long-life handling. Open connections are kept per device address in mGattMap, and
 * outcomes are announced to the app as broadcast intents carrying an "address" extra. Most
 * operations clear one of the public completion flags, issue a GATT call, then poll the flag with
 * short sleeps while waiting for the shared GATT callback, which is handed this instance.
 * terminate() makes the loop exit, close every connection and release its wake lock.
 */
package com.jalnera.demo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import com.jalnera.utils.Constants;
import com.jalnera.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Each request blocks this thread for as long as its sleeps and polls last, so a slow operation
 * delays every request queued behind it.
 */
public class GattOperator extends Thread {

	private String tag = this.getClass().getName();
	private Context mContext;
	private BluetoothAdapter mBTAdapter;
	private LinkedBlockingQueue<BleRequest> mRequestQueue;
	private Map<String, BluetoothGatt>      mGattMap;
	private Map<String, Map<String, BleRequest>> mTaskMap;
	/**
	 * Set true only after the loop has already ended; the loop is actually stopped by a
	 * TypeTerminateLoop request.
	 */
	private boolean isTerminated; 
	private BluetoothGattCallback mBTGattCallback;
	private BluetoothManager mBluetoothManager;
	public boolean isGattWoring;
	/**
	 * A value from 0 to 99 appended to every debug line, so log lines from separate instances can
	 * be told apart.
	 */
	private int randomNumber;
	
	/**
	 * Completion flags: this class only clears them before an operation and then polls them.
	 */
	public boolean onCharacteristicWrite, onCharacteristicChanged, onServicesDiscovered, onDescriptorWrite;
	public Object GattLock = new Object();
	
	/**
	 * Raised while doConnect tears down an existing connection and issues the new connect call,
	 * then lowered again.
	 */
	public boolean shouldNotSendReset;

	public GattOperator(Context context) {
		super("GattOperator");
		mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = context;
		mRequestQueue = new LinkedBlockingQueue<BleRequest>();
		mGattMap = new Hashtable<>();
		mTaskMap = new Hashtable<>();
		isTerminated = false;
		// One callback object is shared by every connection this operator opens.
		mBTGattCallback = new NathlockGattCallback(mContext, this);
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		isGattWoring = false;
		Random random = new Random();
		randomNumber = random.nextInt(100);
	}

	private void debug(String msg) {
		Utils.debug(tag +":"+Thread.currentThread().getName() ,  msg + " - " + randomNumber);
	}

	public LockDevice findLockDevice(String address) {
		// Requires the context passed to the constructor to be a BleService; any other context
		// makes this cast throw ClassCastException.
		return ((BleService)mContext).findLockDevice(address);
	}

	public void addBlerequest(BleRequest request) {
		this.mRequestQueue.add(request);
	}

	public void terminate() {
		// Dropping pending work first means the terminate request is the next one taken once the
		// current operation returns.
		this.mRequestQueue.clear();
		this.addBlerequest(new BleRequest(BleRequest.RequestType.TypeTerminateLoop));
	}

	public void sendBroadcast(String action, String address) {
		Intent intent = new Intent(action);
		intent.putExtra("address", address);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Resolves the address to an open connection; returns false when the device is not connected.
	 */
	private boolean enableNotification(String address, String uuidStr) throws InterruptedException {
		debug("mGattMap = " + this.mGattMap + ", address = " + address);
		BluetoothGatt gatt  = mGattMap.get(address);
		if (gatt == null)
			return false;
		return this.enableNotification(gatt, uuidStr);
	}

	private boolean enableNotification(BluetoothGatt gatt, String uuidStr) throws InterruptedException {
		BluetoothGattService service = null;
		int count = 0;
		// Up to four lookups (count 0 through 3), sleeping 300 ms after each miss, so about 1.2 s
		// at most before giving up.
		while (service == null && count <= 3) {
			service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
			if (service == null) {
				count++;
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else break;
		}

		if(service == null){
			debug("cannot found service");
		}else{
			BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuidStr));
			if (c == null) {
				debug("cannot found BluetoothGattCharacteristic");
			} else {
				// This enables delivery on the phone side only; the descriptor write below asks
				// the device itself to start sending notifications.
				gatt.setCharacteristicNotification(c, true);
				BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString(Constants.DESC_CCC));
				if (descriptor == null)
					return false;

				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

				debug("write descriptior, " + uuidStr);
				// Cleared just before the write so a completion left over from an earlier write is
				// not mistaken for this one.
				onDescriptorWrite = false;
				gatt.writeDescriptor(descriptor);
				count = 0;
				// Post-increment lets count 0 through 10 pass, giving at most eleven 500 ms
				// sleeps, about 5.5 s.
				while (count++ <= 10 && !onDescriptorWrite)
					Thread.sleep(500);

				if (onDescriptorWrite ) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * Returns true as soon as the unlock write is issued, not when the lock answers; run() then
	 * only logs that it is waiting.
	 */
	public boolean unlock(BleRequest request) throws InterruptedException {
		String address = request.getDeviceAddress();
		debug("mGattMap = " + this.mGattMap + ", address = " + address);
		debug("in unlock");
		BluetoothGatt gatt  = mGattMap.get(address);
		if (gatt == null)
			return false;

		this.enableNotification(gatt, Constants.LOCK_CHARACTERISTIC_UNLOCK);

		int count = 0;
		BluetoothGattService service = null;
		// Up to five lookups (count 0 through 4) with a 500 ms sleep after each miss.
		while (service == null && count++ <= 4) {
			service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
			if (service == null)
				Thread.sleep(500);
			else break;
		}

		// Fallback: starts a fresh service discovery, polls up to five times at 500 ms, then looks
		// the service up once more whether or not discovery reported completion.
		if (service == null) {
			this.onServicesDiscovered = false;
			count = 0;
			gatt.discoverServices();
			while (count++ <= 4 && !this.onServicesDiscovered) {
				Thread.sleep(500);
			}
			service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
		}

		if(service == null){
			debug("cannot found service");
		}else{
			BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(Constants.LOCK_CHARACTERISTIC_UNLOCK));
			if (c == null) {
				debug("cannot found BluetoothGattCharacteristic");
			} else {

				LockDevice lockDevice = findLockDevice(address);
				// The stored device password must be present and exactly Constants.PasswordLength
				// characters; its bytes in the platform default charset are written as the unlock
				// value.
				if (lockDevice != null && lockDevice.getDevicePassword() != null) {
					// is six length
					if (lockDevice.getDevicePassword().length() == Constants.PasswordLength) {
						debug("unlocking with password");

						byte[] value = lockDevice.getDevicePassword().getBytes();
						c.setValue(value);
						// Cleared so the lock's later response can be detected, though this method
						// does not wait for it.
						onCharacteristicChanged = false;
						gatt.writeCharacteristic(c);
						return true;
					} else {
						debug("unlock failed, password invalid");
					}
				} else {
					debug("unlock failed, password invalid");
				}
			}
		}
		return false;
	}

	// Connects to the device, retrying up to six more times when the connection does not come up.
	private void doConnect(BleRequest request, int connectTimes) throws InterruptedException {
		debug("-------------------------------------- In do connect");
		String address = request.getDeviceAddress();

		Intent intent = new Intent();
		intent.putExtra("address", address);
		intent.setAction(Constants.ACTION_DEVICE_CONNECTING);
		mContext.sendBroadcast(intent);


		// An existing entry means this address was connected before; it is torn down so only one
		// connection per address is kept.
		BluetoothGatt gatt  = mGattMap.get(address);
		BluetoothDevice device = mBTAdapter.getRemoteDevice(address);

		int connectionState = 0;
		if (gatt != null) {
			debug("************  Disconnecting and removing old gatt");
			shouldNotSendReset = true;

			try {
				// Besides closing and unmapping the old connection, this also broadcasts
				// ACTION_GATT_DISCONNECTED before the new attempt begins.
				doDisconnect(request);
			}
			catch (Exception ex){
				ex.printStackTrace();
			}
			debug("************  Sleep finish");
		}

		// Cleared before connecting so the discovery wait further down only counts this
		// connection.
		onServicesDiscovered = false;

		// From API 20, connectGatt with a transport argument is looked up by reflection and
		// invoked with TRANSPORT_LE so the link uses LE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			debug("Version is greater than 20");
			Method connect = null;

			try {
				debug("getting method");

				connect = device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			try {
				debug("invoking method with transport 2");
					gatt = (BluetoothGatt) connect.invoke(device, mContext, false, mBTGattCallback, BluetoothDevice.TRANSPORT_LE);
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		else {
			debug("Version is less than 20");
			// Earlier releases use the three-argument connectGatt, which has no transport choice.
			gatt  = device.connectGatt(mContext, false, mBTGattCallback);
		}

		shouldNotSendReset = false;

		debug("return gatt = " + gatt + ", device = " + device.getAddress());

		// Polls the system connection state up to six times at 400 ms (about 2.4 s), stopping
		// early once connected; connectionState keeps the last reading.
		int count = 0;
		while (count++ < 6) {
			Thread.sleep(400);
			connectionState = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
			debug("connectionState = " + connectionState);	
			if (BluetoothProfile.STATE_CONNECTED == connectionState) {
				debug("connectionState != connected");
				break;
			}
		}

		count = 0;
		// Gives discovery up to five more 400 ms waits (about 2 s); the outcome below does not
		// depend on whether it finished.
		while (count++ < 5 && !onServicesDiscovered) {
			Thread.sleep(400);
		}

		intent = new Intent();
		intent.putExtra("address", address);

		// Success is judged only on the connection state, and the connection enters the map only
		// here, so requests see it only after this point.
		if (connectionState == BluetoothProfile.STATE_CONNECTED) {
			debug("connect success, device = " + address);
			intent.setAction(Constants.ACTION_GATT_CONNECTED);
			mGattMap.put(address, gatt);
			mContext.sendBroadcast(intent);
		} else {


			// The failed attempt's connection was never mapped, so it is closed directly here.
			if (gatt != null) {
				gatt.close();
			}
			debug ("******************** Trying to reconnect = " + connectTimes);

			// A first call with 0 that keeps failing recurses with 1 through 6; the call with 6
			// lands in the else branch, giving seven attempts in all.
			if (connectTimes <=5)
			{
				debug ("Calling do connect again for count = " + connectTimes);
				Thread.sleep(1000);
				doConnect(request, connectTimes+1);

			}
			else {
				debug ("******************** Trying Stop reconnect = " + connectTimes);
				try {
					// The map entry for this address was already removed, so this mainly
					// broadcasts ACTION_GATT_DISCONNECTED to report the give-up.
					doDisconnect(request);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Disconnects, closes and unmaps the connection; the disconnected broadcast goes out even when
	 * the address had no connection.
	 */
	private void doDisconnect(BleRequest request) {
		debug( "***** Gatt dodisconnecting");


		String address = request.getDeviceAddress();
		BluetoothGatt gatt  = mGattMap.get(address);
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			mGattMap.remove(address);
			debug( "***** Gatt removed completely from map");
		}

		Intent intent = new Intent();
		intent.putExtra("address", address);
		intent.setAction(Constants.ACTION_GATT_DISCONNECTED);
		mContext.sendBroadcast(intent);
	}

	private void closeAllConnection() {
		// Every mapped address gets a disconnected broadcast; the map is cleared after the loop
		// instead of removing entries while iterating.
		for (Entry<String, BluetoothGatt> en : mGattMap.entrySet()) {
			BluetoothGatt gatt = en.getValue();
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
			}
			Intent intent = new Intent();
			intent.putExtra("address", en.getKey());
			intent.setAction(Constants.ACTION_GATT_DISCONNECTED);
			mContext.sendBroadcast(intent);
		}
		mGattMap.clear();
	}

	/**
	 * Writes 20 zero bytes to the login characteristic and waits for the write to be acknowledged,
	 * not for a change notification.
	 */
	private boolean switchToLongLife(BleRequest request) throws InterruptedException {
		String address = request.getDeviceAddress();
		BluetoothGatt gatt  = mGattMap.get(address);

		if (gatt == null)
			return false;

		BluetoothGattService service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
		if(service == null){
			debug("cannot found service");
			// Discovery is only started, not awaited, so this call returns false and a later
			// request may find the service.
			gatt.discoverServices();
		}else{
			BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(Constants.LOCK_CHARACTERISTIC_LOGIN));
			if (c == null) {
				debug("cannot found BluetoothGattCharacteristic");
			}else{
				byte[] data = new byte[20];
				for (int i = 0; i < 20; i++) 
					data[i] = 0;
				c.setValue(data);
				onCharacteristicWrite = false;
				gatt.writeCharacteristic(c);

				int count = 0;
				// Up to six 400 ms sleeps (count 0 through 5), about 2.4 s, for the write
				// acknowledgement.
				while (count++ <= 5) {
					if (!this.onCharacteristicWrite) 
						Thread.sleep(400);
					else
						break;
				}

				if (this.onCharacteristicWrite)
					return true;	
			}
		}
		return false;
	}
	
	/**
	 * Sends name and password packed in one 20-byte value and reports whether the lock answered
	 * with a change notification.
	 */
	public boolean login(BleRequest request) throws InterruptedException {
		
		String address = request.getDeviceAddress();
		BluetoothGatt gatt  = mGattMap.get(address);
		
		if (gatt == null)
			return false;

		// The notification setup result is ignored; the write goes ahead either way.
		enableNotification(gatt, Constants.LOCK_CHARACTERISTIC_LOGIN);

		BluetoothGattService service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
		if(service == null){
			debug("cannot found service");
			gatt.discoverServices();
		}else{
			BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(Constants.LOCK_CHARACTERISTIC_LOGIN));
			if (c == null) {
				debug("cannot found BluetoothGattCharacteristic");
			}else{
				String userName = request.getLoginName();
				String password = request.getLoginPassword();
				// each field holds 9 bytes
				if (userName.getBytes().length > 9 || password.getBytes().length > 9)
					return false;

				// bytes 0-8 name, 9 name length, 10-18 password, 19 password length
				byte[] data = new byte[20];
				// For name "bob": bytes 0-2 hold its bytes, 3-8 are zero-filled, and byte 9 is 3,
				// taken from the string's character count.
				byte [] tmpt = userName.getBytes();
				int index = 0;
				for (int i = 0; i < tmpt.length; i++)
					data[index++] = tmpt[i];

				for (int i = 0; i < 9 - tmpt.length; i++)
					data[index++] = 0;
				data[9] =(byte) userName.length();
				index = 10;

				tmpt = password.getBytes();
				for (int i = 0; i < tmpt.length; i++)
					data[index++] = tmpt[i];

				for (int i = 0; i < 9 - tmpt.length; i++)
					data[index++] = 0;
				data[19] =(byte) password.length();

				c.setValue(data);
				onCharacteristicChanged = false;
				gatt.writeCharacteristic(c);

				int count = 0;
				while (count++ <= 5) {
					if (!this.onCharacteristicChanged) 
						Thread.sleep(400);
					else
						break;
				}
				// True only if a change notification arrived within about 2.4 s of the write.
				return onCharacteristicChanged;
			}
		}
		
		return false;
	}
	
	/**
	 * Like login, but uses the admin credentials and the register characteristic, and enables
	 * notification only after the service and characteristic are found.
	 */
	public boolean register(BleRequest request) throws InterruptedException {
	
		String address = request.getDeviceAddress();
		BluetoothGatt gatt  = mGattMap.get(address);
		
		if (gatt == null)
			return false;
	
		BluetoothGattService service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
		if(service == null){
			debug("cannot found service");
			gatt.discoverServices();
		}else{
			BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(Constants.LOCK_CHARACTERISTIC_REGISTER));
			if (c == null) {
				debug("cannot found BluetoothGattCharacteristic");
			}else{
				// Uses the address overload, which looks the connection up in mGattMap again.
				enableNotification(request.getDeviceAddress(), Constants.LOCK_CHARACTERISTIC_REGISTER);
					
				String userName = request.getAdminName();
				String password = request.getAdminPassword();
				// each field holds 9 bytes
				if (userName.getBytes().length > 9 || password.getBytes().length > 9)
					return false;

				// Same 20-byte layout as login: name in bytes 0-8 with its length at 9, password
				// in 10-18 with its length at 19.
				byte[] data = new byte[20];
				byte [] tmpt = userName.getBytes();
				int index = 0;
				for (int i = 0; i < tmpt.length; i++)
					data[index++] = tmpt[i];

				for (int i = 0; i < 9 - tmpt.length; i++)
					data[index++] = 0;
				data[9] =(byte) userName.length();
				index = 10;

				tmpt = password.getBytes();
				for (int i = 0; i < tmpt.length; i++)
					data[index++] = tmpt[i];

				for (int i = 0; i < 9 - tmpt.length; i++)
					data[index++] = 0;
				data[19] =(byte) password.length();

				c.setValue(data);
				onCharacteristicChanged = false;
				gatt.writeCharacteristic(c);

				int count = 0;
				while (count++ <= 5) {
					if (!this.onCharacteristicChanged) 
						Thread.sleep(400);
					else
						break;
				}
				
				return onCharacteristicChanged;
			}
		}

		return false;

	}

	/**
	 * Writes the new password and waits up to about 2.4 s for the lock's change notification.
	 */
	public boolean modifyPassword(BleRequest request) throws InterruptedException {
		String address = request.getDeviceAddress();
		BluetoothGatt gatt  = mGattMap.get(address);

		if (gatt == null)
			return false;

		enableNotification(gatt, Constants.LOCK_CHARACTERISTIC_MODIFY_PASSWORD);

		BluetoothGattService service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
		if(service == null){
			debug("cannot found service");
			gatt.discoverServices();
		}else{
			BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(Constants.LOCK_CHARACTERISTIC_MODIFY_PASSWORD));
			if (c == null) {
				debug("cannot found BluetoothGattCharacteristic");
			}else{
				// The new password bytes are sent as they are, with no length check or padding,
				// unlike login and register.
				byte[] data = request.getNewPassword().getBytes();
				c.setValue(data);
				onCharacteristicChanged = false;
				gatt.writeCharacteristic(c);

				int count = 0;
				while (count++ <= 5) {
					if (!this.onCharacteristicChanged) 
						Thread.sleep(400);
					else
						break;
				}
				if (this.onCharacteristicChanged)
					return true;	
			}
		}
		return false;
	}

	public boolean getBatteryStatus(BleRequest request) throws InterruptedException {
		debug("***************** Sending getBatteryStatus");
		String address = request.getDeviceAddress();
		// The looked-up device is not used.
		this.findLockDevice(address);
		BluetoothGatt gatt  = mGattMap.get(address);

		if (gatt == null)
		{
			debug("***************** gatt is null");
			return false;
		}

		enableNotification(gatt, Constants.LOCK_CHARACTERISTIC_BATTERY);
		debug( "************* Requesting services");
		BluetoothGattService service  = gatt.getService(UUID.fromString(Constants.SERVICE_BLE_LOCK));
		if(service == null){
			debug("cannot found service battery");
			gatt.discoverServices();
		}else{
			BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(Constants.LOCK_CHARACTERISTIC_BATTERY));
			if (c == null) {
				debug("cannot found BluetoothGattCharacteristic battery");
				return false;
			}else {
				debug( "************* Services received ok");

				debug("onCharacteristicChanged  writing battery");
				// The battery request is the single byte 1; the reply is expected as a change
				// notification.
				byte[] data = new byte[1];
				data[0] = 1;
				c.setValue(data);
				onCharacteristicChanged = false;
				gatt.writeCharacteristic(c);

				int count = 0;
				while (count++ <= 5) {
					if (!this.onCharacteristicChanged)
						Thread.sleep(400);
					else
						break;
				}

				if (this.onCharacteristicChanged) {
					debug("onCharacteristicChanged  become true battery");
					return true;
				}
				else
					debug("onCharacteristicChanged  no success battery");

			}
		}

		return false;
	}

	@Override
	public void run() {
		// The queue loop below keeps a partial wake lock so the CPU stays awake while requests are
		// pending; the finally block releases it.
		isGattWoring = false;
		PowerManager mgr = null;
		WakeLock wakeLock = null;
		if (mContext != null) {
			mgr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GattOperator");
			wakeLock.acquire();
		}

		try {
			while (!isTerminated) {

				try {
					debug("wait for request");
					// Blocks until a request is queued.
					BleRequest request = mRequestQueue.take();

					debug("get request, type = " + request.getType().toString());

					// Leaves the loop at once; the cleanup after the loop then closes every
					// connection.
					if (request.getType() == BleRequest.RequestType.TypeTerminateLoop) {
						break;
					}
					else if (request.getType() == BleRequest.RequestType.TypeAddUnlockNotification)
					{
						debug( "enabling unlock notifications");
						enableNotification(request.getDeviceAddress(), Constants.LOCK_CHARACTERISTIC_UNLOCK );
					}
					else if (request.getType() == BleRequest.RequestType.TypeBattery) {
						debug( "Adding to enable battery notifications");

						debug("*** Got request of battery status");
						if (!getBatteryStatus(request)) {
							debug("*** Got request of battery status");
						}
					}
					else if (request.getType() == BleRequest.RequestType.TypeConnect) {
	                    Log.e("indoConnect","RequestType.TypeConnect");

						debug( "Calling do connect for Type Connect");
	                    debug( "***** Received request TypeConnect in GattOperator to process");

						// Starts the retry count at 0, allowing the seven attempts traced in
						// doConnect.
						doConnect(request, 0);
					}
					else if (request.getType() == BleRequest.RequestType.TypeDisconnect)
					{
						debug( "RequestType.TypeDisconnect");

						doDisconnect(request);
					}

					else if (request.getType() == BleRequest.RequestType.TypeReset) {
						debug( "RequestType.TypeReset");

						// A reset is handled exactly like a disconnect.
						doDisconnect(request);
					}
					else if (request.getType() == BleRequest.RequestType.TypeUnlock) {
						debug("Request TypeUnlock");
						String deviceAddress = request.getDeviceAddress();
						// Unlock is attempted only for a mapped connection; otherwise the request
						// is dropped with no broadcast.
						if (mGattMap.containsKey(deviceAddress)) {
							debug("Request TypeUnlocking");
							this.sendBroadcast(Constants.ACTION_DEVICE_UNLOCKING, request.getDeviceAddress());
							boolean result = this.unlock(request);
							// Only a failure to issue the write is reported here; the actual
							// unlock result comes from the lock later.
							if (!result) {
								debug ("Unlock failed");

								this.sendBroadcast(Constants.ACTION_DEVICE_UNLOCK_FAILED, request.getDeviceAddress());
							}
							else{
								debug ("Wait for unlock");
							}
						}
					}
					else if (request.getType() == BleRequest.RequestType.TypeLogin) {
					
						if (!login(request)) {
							this.sendBroadcast(Constants.ACTION_DEVICE_LOGIN_FAILED, request.getDeviceAddress());
						}
					
					}
					else if (request.getType() == BleRequest.RequestType.TypeModifyPassword) {
						if (!modifyPassword(request)) {
							this.sendBroadcast(Constants.ACTION_DEVICE_MODIFY_PASSWORD_FAILED, request.getDeviceAddress());
						}
					}
					else if (request.getType() == BleRequest.RequestType.TypeRegisterAdministrator) {
					
						if (!this.register(request)) {
						
							this.sendBroadcast(Constants.ACTION_DEVICE_REGISTER_FAILED, request.getDeviceAddress());
						}
					}
					else if (request.getType() == BleRequest.RequestType.TypeLongLife) {
						// The result is ignored, and no broadcast is sent either way.
						this.switchToLongLife(request);
					}

				} catch (InterruptedException e) {
					// An interrupt from any operation is caught here, and the loop moves on to the
					// next request.
					e.printStackTrace();
				}
			}

			this.isTerminated = true;
			// Runs only after the loop ends on a terminate request; the map is cleared and each
			// address gets a disconnected broadcast.
			this.closeAllConnection();
		} finally {
			if (wakeLock != null)
				wakeLock.release();
		}
	}
}
