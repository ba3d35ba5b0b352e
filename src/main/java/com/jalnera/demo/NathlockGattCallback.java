/*
 * Turns Android GATT callbacks for a lock into app broadcasts and into follow-up requests queued
 * on a shared GattOperator. A successful connection starts service discovery. A failure or a drop
 * is reported as disconnected and queues a reset or disconnect request. Once services are found, a
 * battery read is queued if the LockDevice has no level yet; the battery reply, or a discovery
 * with a level already known, queues an unlock for auto-unlock locks. Notifications are matched by
 * characteristic UUID, and their one-byte replies become success or failure broadcasts. Several
 * callbacks also set boolean flags on the operator, which this class only ever sets to true.
 */
package com.jalnera.demo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalnera.utils.Constants;
import com.jalnera.utils.Utils;

import java.util.Locale;

/**
 * One instance can serve any gatt it is handed, because every callback reads the device address
 * from the gatt argument rather than storing it.
 */
public class NathlockGattCallback extends BluetoothGattCallback{
	
	private Context mContext;
	/**
	 * getClass().getName() gives the fully qualified runtime class name, so a subclass would log
	 * under its own name.
	 */
	private String  tag = this.getClass().getName();
	private GattOperator mGattOperator;
	
	private void debug(String msg){
		Utils.debug(tag,msg);
	}
	
	/**
	 * Both arguments are stored unchecked, so a null context or operator fails on the first
	 * callback that uses it.
	 */
	public NathlockGattCallback(Context context,GattOperator operator) {	
		mContext = context;
		mGattOperator = operator;
	}
	
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,// gatt status：The GATT operation completed status.which is GATT_SUCCESS if the operation succeeds
			int newState) {//newState：the new connection state
		debug("onConnectionStateChange");
		BluetoothDevice  currentDevice = gatt.getDevice();
		// The same "address" extra serves both actions. If the status is success and newState is
		// neither CONNECTED nor DISCONNECTED, such as STATE_CONNECTING, no branch below runs and
		// this intent is never sent.
		Intent intent = new Intent();
		intent.putExtra("address", currentDevice.getAddress());
		
		debug("New State of lock = "+newState);
		
		// Any non-success status is handled as a failure whatever newState says: disconnect, close,
		// report disconnected and, unless a new connect is replacing this gatt, queue a reset.
		// Exceptions from disconnect/close are swallowed so the broadcast below is still sent.
		if (status != BluetoothGatt.GATT_SUCCESS) { 
			
			debug("************* Trying to disconnect gatt");
			//error occur,disconnect and close the gatt
			try {
				gatt.disconnect();
				gatt.close();						
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			intent.setAction(Constants.ACTION_GATT_DISCONNECTED);
			mContext.sendBroadcast(intent);
			
			if (!mGattOperator.shouldNotSendReset) {
				String deviceAddress = currentDevice.getAddress();			
				debug("************* Disconnected and Requesting to connect lock again By TypeReset = "+deviceAddress);
				// The reset request carries only the address, so the operator must look the lock
				// up again by address to act on it.
				BleRequest req = new BleRequest(BleRequest.RequestType.TypeReset);
				req.setDeviceAddress(deviceAddress);
				mGattOperator.addBlerequest(req);
			}
			
		} else if(newState == BluetoothProfile.STATE_CONNECTED){
				
			intent.setAction(Constants.ACTION_GATT_CONNECTED);
			debug("************* Discovering services due to connection state");
			// discoverServices only starts discovery and its result arrives later in
			// onServicesDiscovered, so the connected broadcast goes out before any service is
			// known.
			gatt.discoverServices();
			
			mContext.sendBroadcast(intent);	
		
		} else if(newState == BluetoothProfile.STATE_DISCONNECTED){
		   
			intent.setAction(Constants.ACTION_GATT_DISCONNECTED);
			mContext.sendBroadcast(intent);
			// The broadcast is sent before close, so receivers get the address before the handle
			// is released.
			gatt.close();
			
			debug("BluetoothGattCallback, disconnect, close repvious and add reconnect request");
			Log.e("NathlockGattCallback", "newState  = RequestType.TypeDisconnect");
			debug("************* Sending Disconnect due to STATE_Disconnected");
			// Unlike the failure branch, this queues TypeDisconnect rather than TypeReset and does
			// not consult shouldNotSendReset.
			BleRequest req = new BleRequest(BleRequest.RequestType.TypeDisconnect);
			req.setDeviceAddress(currentDevice.getAddress());
			mGattOperator.addBlerequest(req);
			
			return;
		}
		
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    	debug("onServicesDiscovered = "+status);
		// The flag is set before anything else and the status is only logged, so a failed
		// discovery still goes on to queue requests below.
		mGattOperator.onServicesDiscovered = true;
		String LockAddress = gatt.getDevice().getAddress();
		
		debug("**************** onServicesDiscovered and trying to find battery status");
		// A lock the operator cannot find by address gets no follow-up request.
		LockDevice lockDevice = mGattOperator.findLockDevice(LockAddress); 
		if (lockDevice != null) {
			//read the battery status first when service discover is done			
			
			if (lockDevice.batteryLevel == -1) {									
				// A batteryLevel of -1 marks a level not yet read. The battery reply in
				// onCharacteristicChanged stores the level and then queues the auto-unlock, so for
				// a fresh lock the unlock waits for the battery read.
				BleRequest request = new BleRequest(BleRequest.RequestType.TypeBattery);
				request.setDeviceAddress(LockAddress);
				mGattOperator.addBlerequest(request);

			} else {
				// lockDevice is already known to be non-null here, so only isAutoUnlock decides
				// whether the unlock is queued.
				if (lockDevice != null && lockDevice.isAutoUnlock()) {
					BleRequest request = new BleRequest(BleRequest.RequestType.TypeUnlock);
					request.setDeviceAddress(LockAddress);
					mGattOperator.addBlerequest(request);
					
					debug("notify GattOperator in onServicesDiscovered");
				}
			}
		}
    	
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// The flag is set whatever the status, so to the operator a failed write looks the same as
		// a successful one.
		mGattOperator.onCharacteristicWrite = true;
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
    	// As with characteristic writes, the status is ignored when the flag is set.
    	mGattOperator.onDescriptorWrite = true;
    	
    	debug("onDescriptorWrite");
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
    	debug("onCharacteristicChanged");
    	mGattOperator.onCharacteristicChanged = true;
				
		String LockAddress = gatt.getDevice().getAddress();
		// Both sides are lowercased with Locale.ENGLISH, so the match ignores case and is not
		// altered by locale rules such as the Turkish dotless i.
		String UUID = characteristic.getUuid().toString().toLowerCase(Locale.ENGLISH);
		debug("************* Characteristics received = "+UUID);
		if (UUID.equals(Constants.LOCK_CHARACTERISTIC_UNLOCK.toLowerCase(Locale.ENGLISH))) {
			// An empty value skips the hex log but still reaches a failure broadcast, since every
			// check needs length 1. Integer.toHexString sign-extends the byte, so 0x9A would log
			// as 0xffffff9a.
			byte[] data = characteristic.getValue();

			if (data.length > 0)
				debug("data[0] = "+"0x" + Integer.toHexString(data[0]));
			// In test mode one reply yields two broadcasts: the test result here and then the
			// normal unlock result below, because this block does not return.
			if(Constants.DeviceTestModeEnabled){
				if(data.length == 1 && data[0] == 0x55){
	            	debug("unlock success");					        	        	
		        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_TEST_SUCCESS,LockAddress);
	            }else if(data.length == 1 && data[0] == 0x11){
		        	debug("unlock failed");	
		        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_TEST_FAILED,LockAddress);
		        }else{
		        	debug("unlock unknow");		
		        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_TEST_FAILED,LockAddress);
		        }
			}
			
            // Only a value of exactly one byte can succeed. For example, {0x55, 0x00} fails the
            // length check and is broadcast as ACTION_DEVICE_UNLOCK_FAILED.
            if(data.length == 1 && data[0] == 0x55){
            	debug("unlock success");					        	        	
	        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_UNLOCK_SUCCESS,LockAddress);
            }else if(data.length == 1 && data[0] == 0x11){
	        	debug("unlock failed");	
	        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_UNLOCK_FAILED,LockAddress);
	        }else{
	        	debug("unlock unknow");		
	        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_UNLOCK_FAILED,LockAddress);
	        }
			} else if (UUID.equals(Constants.LOCK_CHARACTERISTIC_LOGIN.toLowerCase(Locale.ENGLISH))) {
			byte [] data = characteristic.getValue();
        	// The same one-byte rule applies here. 0x12 and 0x13 each get their own action, while
        	// any other value, empty ones included, maps to ACTION_DEVICE_LOGIN_FAILED.
        	if(data.length == 1 && data[0] == 0x55){
        		debug("login success");
        		mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_LOGIN_SUCCESS,LockAddress);
        	}else if(data.length == 1 && data[0] == 0x11){
        		debug("login failed");		
        		mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_LOGIN_FAILED,LockAddress);
        	}else if(data.length == 1 && data[0] == 0x12){
        		debug("username not exist");
        		
        		mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_LOGIN_NAME_ERROR,LockAddress);
        		
        	}else if(data.length == 1 && data[0] == 0x13){
        		debug("password error");
        		
        		mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_LOGIN_PASSWORD_ERROR,LockAddress);        		
        		
        	}else{
        		debug("unlock unknow");		
        		mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_LOGIN_FAILED,LockAddress);
        	}
		} else if (UUID.equals(Constants.LOCK_CHARACTERISTIC_MODIFY_PASSWORD.toLowerCase(Locale.ENGLISH))) {
			
			byte [] data = characteristic.getValue();
        	// Unrecognised replies share ACTION_DEVICE_MODIFY_PASSWORD_FAILED with 0x11, so
        	// receivers cannot tell the two apart; only 0x12 has an action of its own.
        	if(data.length == 1 && data[0] == 0x55){
        		debug("modify success");
        		mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS,LockAddress);
            }else if(data.length == 1 && data[0] == 0x11){
            	debug("modify failed");		//old password wrong
            	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_MODIFY_PASSWORD_FAILED,LockAddress);
            }else if(data.length == 1 && data[0] == 0x12){
            	debug("modify failed, not login");	
            	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN,LockAddress);
            }else{
            	debug("modify failed, unlock unknow");		
            	
            	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_MODIFY_PASSWORD_FAILED,LockAddress);
            }

		} else if (UUID.equals(Constants.LOCK_CHARACTERISTIC_REGISTER.toLowerCase(Locale.ENGLISH))) {
			
			 byte [] data = characteristic.getValue();
	        // 0x12 maps to ACTION_DEVICE_REGISTER_OCCUPIED, and every other value apart from 0x55
	        // and 0x11 is reported as ACTION_DEVICE_REGISTER_FAILED.
	        if (data.length == 1 && data[0] == 0x55) {
	        	debug("register success");	
	        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_REGISTER_SUCCESS,LockAddress);
	        }else if(data.length == 1 && data[0] == 0x11){
	        	debug("register failed");	
	        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_REGISTER_FAILED,LockAddress);
	        }else if(data.length == 1 && data[0] == 0x12){
	        	debug("register failed, occupied");
	        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_REGISTER_OCCUPIED,LockAddress);
	        }else{
	        	debug("register failed, unknow");		
	        	mGattOperator.sendBroadcast(Constants.ACTION_DEVICE_REGISTER_FAILED,LockAddress);
	        }
			
		} else if (UUID.equals(Constants.LOCK_CHARACTERISTIC_BATTERY.toLowerCase(Locale.ENGLISH))) {
			debug("****** In battery status service");
			
			byte[] data = characteristic.getValue();
			
			LockDevice lockdevice = mGattOperator.findLockDevice(LockAddress);
			if (lockdevice != null) {
				// The byte is widened with its sign, so a first byte of 0x64 stores 100. This
				// replaces the -1 marker, so later discoveries skip the battery read and go
				// straight to the auto-unlock check.
				lockdevice.batteryLevel = data[0];
				
				mGattOperator.sendBroadcast(Constants.ACTION_UPDATE_LISTVIEW,LockAddress);
			}
			
			// A lock the operator does not know gets neither the list update nor the unlock.
			if (lockdevice != null && lockdevice.isAutoUnlock()) {
				BleRequest request = new BleRequest(BleRequest.RequestType.TypeUnlock);
				request.setDeviceAddress(LockAddress);
				mGattOperator.addBlerequest(request);
				
				debug("notify GattOperator in onServicesDiscovered");
			}
		}
	}

}
