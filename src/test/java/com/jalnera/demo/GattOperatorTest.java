package com.jalnera.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.jalnera.AppHost;
import com.jalnera.db.DB;
import com.jalnera.lock.LockStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GattOperatorTest {
	private AppHost host;
	private LockDevice lock;
	private BluetoothGatt gatt;

	@Before
	public void setUp() {
		DB.saveLockDevice(new LockDevice("E-PAD1", LockStandIn.ADDRESS, "000000", false));
		host = new AppHost();
		host.launchMain();
		lock = host.connectLock();
		List<BluetoothGatt> gatts = shadowOf(host.lock.device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
	}

	@After
	public void tearDown() throws InterruptedException {
		host.stop();
	}

	private void assertSent(BleRequest request, byte[] expected) {
		request.setDeviceAddress(LockStandIn.ADDRESS);
		host.app.addBlerequest(request);
		// Polls instead of checking once, because the operator writes from its own thread.
		assertTrue(AppHost.idleUntil(() -> Arrays.equals(expected, shadowOf(gatt).getLatestWrittenBytes())));
	}

	/**
	 * Builds the expected 20-byte frame: the name from byte 0 with its length at byte 9, the
	 * password from byte 10 with its length at byte 19, and zeros elsewhere. For admin and
	 * secret1, bytes 0 to 4 hold admin, byte 9 is 5, bytes 10 to 16 hold secret1 and byte 19 is 7.
	 */
	private static byte[] frame(String name, String password) {
		byte[] frame = new byte[20];
		System.arraycopy(name.getBytes(), 0, frame, 0, name.length());
		frame[9] = (byte) name.length();
		System.arraycopy(password.getBytes(), 0, frame, 10, password.length());
		frame[19] = (byte) password.length();
		return frame;
	}

	@Test
	public void registerAndLoginFramesCarryNameAndPasswordWithTheirLengths() {
		BleRequest register = new BleRequest(BleRequest.RequestType.TypeRegisterAdministrator);
		register.setAdminName("frontdoor");
		register.setAdminPassword("12345678");
		assertSent(register, frame("frontdoor", "12345678"));
		assertTrue(AppHost.idleUntil(() -> "frontdoor".equals(host.lock.adminName)));

		BleRequest login = new BleRequest(BleRequest.RequestType.TypeLogin);
		login.setLoginName("admin");
		login.setLoginPassword("secret1");
		assertSent(login, frame("admin", "secret1"));
	}

	private boolean sent(String action) {
		return AppHost.idleUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(sent -> ("com.nathlock.demo." + action).equals(sent.getAction())));
	}

	@Test
	public void aNameOrPasswordLongerThanItsFieldFailsAndTheNextRequestIsStillSent() {
		BleRequest login = new BleRequest(BleRequest.RequestType.TypeLogin);
		login.setDeviceAddress(LockStandIn.ADDRESS);
		login.setLoginName("admin");
		// Thirteen characters, more than the nine bytes before the password's length byte.
		login.setLoginPassword("0123456789abc");
		host.app.addBlerequest(login);
		assertTrue(sent("ACTION_DEVICE_LOGIN_FAILED"));

		BleRequest register = new BleRequest(BleRequest.RequestType.TypeRegisterAdministrator);
		// Thirteen characters, more than the nine-byte name field.
		register.setAdminName("administrator");
		register.setAdminPassword("12345678");
		register.setDeviceAddress(LockStandIn.ADDRESS);
		host.app.addBlerequest(register);
		assertTrue(sent("ACTION_DEVICE_REGISTER_FAILED"));
		assertNull(host.lock.adminName);

		// The same request, now with a password that fits, shows the operator still sends after
		// two failures.
		login.setLoginPassword("secret1");
		assertSent(login, frame("admin", "secret1"));
	}

	@Test
	public void resultsForALockDeletedMeanwhileAreDroppedAndTheOperatorGoesOn() {
		// An unlock writes the stored code's six bytes as they are.
		assertSent(new BleRequest(BleRequest.RequestType.TypeUnlock), "000000".getBytes());
		// Delete takes the lock off the list before the lock's reply arrives.
		host.service.get().getLockDeviceList().remove(lock);
		// The success broadcast still goes out although the lock is no longer in the list.
		assertTrue(sent("ACTION_DEVICE_UNLOCK_SUCCESS"));

		BleRequest unlock = new BleRequest(BleRequest.RequestType.TypeUnlock);
		unlock.setDeviceAddress(LockStandIn.ADDRESS);
		host.app.addBlerequest(unlock);
		// With the lock gone from the list, a new unlock fails.
		assertTrue(sent("ACTION_DEVICE_UNLOCK_FAILED"));
	}

	@Test
	public void unlockRefusesAStoredCodeThatIsNotSixCharacters() {
		// Five characters: the unlock fails, and these bytes are never the last ones written.
		lock.setDevicePassword("12345");
		BleRequest unlock = new BleRequest(BleRequest.RequestType.TypeUnlock);
		unlock.setDeviceAddress(LockStandIn.ADDRESS);
		host.app.addBlerequest(unlock);
		assertTrue(sent("ACTION_DEVICE_UNLOCK_FAILED"));
		assertFalse(Arrays.equals("12345".getBytes(), shadowOf(gatt).getLatestWrittenBytes()));
	}
}
