package com.jalnera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;

import com.elocks.elocks.R;
import com.jalnera.AppHost;
import com.jalnera.db.DB;
import com.jalnera.demo.LockDevice;
import com.jalnera.demo.MainActivity;
import com.jalnera.lock.LockStandIn;
import com.jalnera.models.MyProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Adding a lock from the popup or the + button. */
@RunWith(RobolectricTestRunner.class)
public class AddLockTest {
	private AppHost host;
	private MainActivity activity;

	@Before
	public void setUp() {
		host = new AppHost();
		activity = host.launchMain();
	}

	@After
	public void tearDown() throws InterruptedException {
		host.stop();
	}

	@Test
	public void popupScansNamesTheFoundLockAndUnlocksWithTheCodeGiven() {
		// Right after launch, the latest dialog is the chooser that the main activity opens by
		// itself.
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_ePad).performClick();
		MyProgressDialog scan = DeviceFragment.mScanDialog;
		assertTrue(scan.isShowing());

		// The lock advertises again on every pass of the wait, so it keeps announcing itself until
		// the service holds it as connected.
		assertTrue(AppHost.idleUntil(() -> {
			host.lock.advertise();
			LockDevice found = host.service.get().findLockDevice(LockStandIn.ADDRESS);
			return found != null && found.getDeviceStatus() == LockDevice.LockDeviceStatus.StatusConnected;
		}));
		assertFalse(scan.isShowing());
		assertEquals("E-PAD1", DB.getAllLockDevices().get(0).getDeviceName());

		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txt_lockName)).setText("Front door");
		((EditText) dialog.findViewById(R.id.txt_password)).setText("000000");
		((EditText) dialog.findViewById(R.id.txt_passwordConfirmation)).setText("000000");
		dialog.findViewById(R.id.btnSave).performClick();

		LockDevice lock = host.service.get().findLockDevice(LockStandIn.ADDRESS);
		// Saving goes on to an unlock, so the test waits for StatusUnlocked and then expects the
		// entered name and code in the database, followed by the change-code alert.
		assertTrue(AppHost.idleUntil(() -> lock.getDeviceStatus() == LockDevice.LockDeviceStatus.StatusUnlocked));
		LockDevice saved = DB.getAllLockDevices().get(0);
		assertEquals("Front door", saved.getDeviceName());
		assertEquals("000000", saved.getDevicePassword());
		assertEquals(activity.getString(R.string.change_code_immediately),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void backCancelsTheScanAndBluetoothOffPromptsInstead() {
		// The chooser shown at launch is dismissed and then reopened with the + button, to test
		// that path.
		ShadowDialog.getLatestDialog().dismiss();
		activity.findViewById(R.id.btn_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_ePad).performClick();
		MyProgressDialog scan = DeviceFragment.mScanDialog;
		// Backing out of the scan hides it, and an advertisement after that adds no lock.
		scan.onBackPressed();
		assertFalse(scan.isShowing());
		host.lock.advertise();
		AppHost.idle();
		assertTrue(DB.getAllLockDevices().isEmpty());

		// With the adapter off, choosing E-PAD shows the open-Bluetooth alert instead of starting
		// a scan.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		activity.findViewById(R.id.btn_add).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_ePad).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.open_bt_hint), shadowOf(prompt).getMessage());
	}
}
