/*
 * Tests the GATT callback on its own by giving it a GattOperator whose lookup always returns one
 * in-memory lock and whose request queue is a plain list. Characteristic changes, service
 * discovery and connection-state changes are fed straight into the callback, along with a shadow
 * BluetoothGatt for the lock's address. Each outcome is read back either as the last broadcast the
 * application sent, with its action prefix removed, or as the BleRequest types appended to queued.
 */
package com.jalnera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.jalnera.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class NathlockGattCallbackTest {
	private static final String ADDRESS = "E0:7D:EA:00:00:02";
	private final List<BleRequest> queued = new ArrayList<>();
	private final LockDevice lock = new LockDevice("E-PAD1", ADDRESS, "000000", false);
	private Application app;
	private NathlockGattCallback callback;
	private BluetoothGatt gatt;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Overriding these two methods keeps the callback away from any device store or BLE queue;
		// every request it makes lands in queued, in order.
		GattOperator operator = new GattOperator(app) {
			@Override
			public LockDevice findLockDevice(String address) {
				return lock;
			}

			@Override
			public void addBlerequest(BleRequest request) {
				queued.add(request);
			}
		};
		callback = new NathlockGattCallback(app, operator);
		gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
	}

	/**
	 * Each broadcast must carry the lock's address; the action comes back without the
	 * "com.nathlock.demo." prefix, so "com.nathlock.demo.ACTION_GATT_CONNECTED" becomes
	 * "ACTION_GATT_CONNECTED".
	 */
	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(ADDRESS, last.getStringExtra("address"));
		return last.getAction().substring("com.nathlock.demo.".length());
	}

	/**
	 * Wraps one byte in a characteristic with the given UUID, no properties and no permissions,
	 * delivers it as a notification and returns the short action of the broadcast that results.
	 */
	private String reply(String characteristic, int value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristic), 0, 0);
		c.setValue(new byte[] {(byte) value});
		callback.onCharacteristicChanged(gatt, c);
		return lastBroadcast();
	}

	@Test
	public void eachReplyCodeSendsItsBroadcast() {
		// Each row holds a characteristic, a reply byte and the expected action; the 0x42 rows use
		// a byte outside the listed codes, and each of the four characteristics is expected to
		// report it as its failure action.
		Object[][] replies = {
				{Constants.LOCK_CHARACTERISTIC_UNLOCK, 0x55, "ACTION_DEVICE_UNLOCK_SUCCESS"},
				{Constants.LOCK_CHARACTERISTIC_UNLOCK, 0x11, "ACTION_DEVICE_UNLOCK_FAILED"},
				{Constants.LOCK_CHARACTERISTIC_UNLOCK, 0x42, "ACTION_DEVICE_UNLOCK_FAILED"},
				{Constants.LOCK_CHARACTERISTIC_LOGIN, 0x55, "ACTION_DEVICE_LOGIN_SUCCESS"},
				{Constants.LOCK_CHARACTERISTIC_LOGIN, 0x11, "ACTION_DEVICE_LOGIN_FAILED"},
				{Constants.LOCK_CHARACTERISTIC_LOGIN, 0x12, "ACTION_DEVICE_LOGIN_NAME_ERROR"},
				{Constants.LOCK_CHARACTERISTIC_LOGIN, 0x13, "ACTION_DEVICE_LOGIN_PASSWORD_ERROR"},
				{Constants.LOCK_CHARACTERISTIC_LOGIN, 0x42, "ACTION_DEVICE_LOGIN_FAILED"},
				{Constants.LOCK_CHARACTERISTIC_MODIFY_PASSWORD, 0x55, "ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS"},
				{Constants.LOCK_CHARACTERISTIC_MODIFY_PASSWORD, 0x11, "ACTION_DEVICE_MODIFY_PASSWORD_FAILED"},
				{Constants.LOCK_CHARACTERISTIC_MODIFY_PASSWORD, 0x12, "ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN"},
				{Constants.LOCK_CHARACTERISTIC_MODIFY_PASSWORD, 0x42, "ACTION_DEVICE_MODIFY_PASSWORD_FAILED"},
				{Constants.LOCK_CHARACTERISTIC_REGISTER, 0x55, "ACTION_DEVICE_REGISTER_SUCCESS"},
				{Constants.LOCK_CHARACTERISTIC_REGISTER, 0x11, "ACTION_DEVICE_REGISTER_FAILED"},
				{Constants.LOCK_CHARACTERISTIC_REGISTER, 0x12, "ACTION_DEVICE_REGISTER_OCCUPIED"},
				{Constants.LOCK_CHARACTERISTIC_REGISTER, 0x42, "ACTION_DEVICE_REGISTER_FAILED"},
		};
		for (Object[] r : replies) {
			assertEquals(r[0] + " " + r[1], r[2], reply((String) r[0], (Integer) r[1]));
		}
		// None of these replies queues a follow-up request.
		assertTrue(queued.isEmpty());
	}

	@Test
	public void batteryByteIsKeptAndAnAutoUnlockFollowsIt() {
		// The battery reply's byte is stored as the lock's level, 85 here, and while auto-unlock
		// is off the list refresh is broadcast and no request is queued.
		assertEquals("ACTION_UPDATE_LISTVIEW", reply(Constants.LOCK_CHARACTERISTIC_BATTERY, 85));
		assertEquals(85, lock.batteryLevel);
		assertTrue(queued.isEmpty());

		// With auto-unlock on, the next battery reply of 40 both updates the level and queues an
		// unlock request for the lock's address.
		lock.setAutoUnlock(true);
		reply(Constants.LOCK_CHARACTERISTIC_BATTERY, 40);
		assertEquals(40, lock.batteryLevel);
		assertEquals(BleRequest.RequestType.TypeUnlock, queued.get(0).getType());
		assertEquals(ADDRESS, queued.get(0).getDeviceAddress());
	}

	@Test
	public void servicesDiscoveredReadsTheBatteryFirstThenUnlocksOnceItIsKnown() {
		lock.setAutoUnlock(true);
		// While the level is still the one the lock was built with, discovery queues a battery
		// read; once the level is set to 85, discovery queues the unlock instead.
		callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		assertEquals(BleRequest.RequestType.TypeBattery, queued.remove(0).getType());

		lock.batteryLevel = 85;
		callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
		assertEquals(BleRequest.RequestType.TypeUnlock, queued.remove(0).getType());
	}

	@Test
	public void aDroppedLinkOrAnErrorIsReportedDisconnected() {
		// A disconnect with a success status broadcasts disconnection and queues a disconnect
		// request.
		callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals("ACTION_GATT_DISCONNECTED", lastBroadcast());
		assertEquals(BleRequest.RequestType.TypeDisconnect, queued.remove(0).getType());

		callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertEquals("ACTION_GATT_CONNECTED", lastBroadcast());
		// A non-success status, 133 here, is reported as disconnected even though the new state is
		// connected, and it queues a reset rather than a disconnect; the connected case just
		// before it queues nothing, as the final empty check confirms.
		callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
		assertEquals("ACTION_GATT_DISCONNECTED", lastBroadcast());
		assertEquals(BleRequest.RequestType.TypeReset, queued.remove(0).getType());
		assertTrue(queued.isEmpty());
	}
}
