/*
 * Drives BleService through its broadcasts with Bluetooth off and a GattOperator subclass that
 * only records the requests queued on it. The test can then check both the service's lock list and
 * what it would send. Two locks are saved before the service is created. receive sends an action
 * with an address extra and runs the main looper, so the service's receiver handles it before the
 * asserts.
 */
package com.jalnera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.jalnera.AppHost;
import com.jalnera.db.DB;
import com.jalnera.demo.LockDevice.LockDeviceStatus;
import com.jalnera.fragment.DeviceFragment;
import com.jalnera.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
	private static final String ADDRESS = "E0:7D:EA:00:00:03";
	/**
	 * Filled by the recording operator in queue order; tests take entries from the front.
	 */
	private final List<BleRequest> queued = new ArrayList<>();
	private ServiceController<BleService> controller;
	private BleService service;

	@Before
	public void setUp() {
		DB.saveLockDevice(new LockDevice("E-PAD1", "E0:7D:EA:00:00:01", null, false));
		DB.saveLockDevice(new LockDevice("E-PAD3", ADDRESS, "000000", false));
		// Bluetooth off: no GattOperator runs; one that only records the requests stands in.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		controller = Robolectric.buildService(BleService.class).create();
		service = controller.get();
		// Assigned after create, so the recorder replaces any operator that create made for the
		// rest of the test.
		BleService.mGattOperator = new GattOperator(service) {
			@Override
			public void addBlerequest(BleRequest request) {
				queued.add(request);
			}
		};
		// Static, so it is reset here; a value left by another test would otherwise let a found
		// lock be added.
		DeviceFragment.isAddLock = false;
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void receive(String action, String address) {
		service.sendBroadcast(new Intent("com.nathlock.demo." + action).putExtra("address", address));
		AppHost.idle();
	}

	@Test
	public void aLockFoundWhileAddingGetsTheFirstFreeNameAndIsConnected() {
		// Not adding, so an unknown lock that is found is ignored.
		receive("ACTION_DEVICE_FOUND", "E0:7D:EA:00:00:09");
		assertNull(service.findLockDevice("E0:7D:EA:00:00:09"));

		DeviceFragment.isAddLock = true;
		receive("ACTION_DEVICE_FOUND", "E0:7D:EA:00:00:09");
		// The lookup in lower case still finds the lock. With E-PAD1 and E-PAD3 saved, E-PAD2 is
		// the first free name.
		assertEquals("E-PAD2", service.findLockDevice("e0:7d:ea:00:00:09").getDeviceName());
		assertEquals(3, DB.getAllLockDevices().size());
		assertTrue(DeviceFragment.isAddedLock);
		assertEquals(BleRequest.RequestType.TypeConnect, queued.get(0).getType());
		assertEquals("E0:7D:EA:00:00:09", queued.get(0).getDeviceAddress());
	}

	@Test
	public void statusBroadcastsSetTheLockStatusAndItsPreference() {
		// Each row gives an action, the status it leaves on the lock, and the text stored under
		// deviceStatus_ plus the address; the first row expects what a missing key reads.
		Object[][] steps = {
				{"ACTION_DEVICE_CONNECTING", LockDeviceStatus.StatusConnecting, ""},
				{"ACTION_GATT_CONNECTED", LockDeviceStatus.StatusConnected, "connected"},
				{"ACTION_DEVICE_UNLOCKING", LockDeviceStatus.StatusUnlocking, "unlocking"},
				{"ACTION_DEVICE_UNLOCK_SUCCESS", LockDeviceStatus.StatusUnlocked, "unlocksuccess"},
				{"ACTION_DEVICE_UNLOCK_FAILED", LockDeviceStatus.StatusUnlockFailed, "unlockfailed"},
				{"ACTION_GATT_DISCONNECTED", LockDeviceStatus.StatusDisconnect, "disconnected"},
		};
		LockDevice lock = service.findLockDevice(ADDRESS);
		for (Object[] step : steps) {
			receive((String) step[0], ADDRESS);
			assertEquals(step[0].toString(), step[1], lock.getDeviceStatus());
			assertEquals(step[2], Utilities.getSharedPreferencesString(service, "deviceStatus_" + ADDRESS));
		}
		// An unlock that failed drops the link; a disconnected saved lock seen again is reconnected.
		assertEquals(BleRequest.RequestType.TypeDisconnect, queued.remove(0).getType());
		receive("ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3", ADDRESS);
		assertEquals(BleRequest.RequestType.TypeConnect, queued.remove(0).getType());
		receive("ACTION_GATT_CONNECTED", ADDRESS);
		// The lock is connected now, so seeing it again queues nothing.
		receive("ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3", ADDRESS);
		assertTrue(queued.isEmpty());
	}
}
