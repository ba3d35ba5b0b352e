package com.jalnera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.AppHost;
import com.jalnera.db.DB;
import com.jalnera.demo.ActivityLoginNew;
import com.jalnera.demo.LockDevice;
import com.jalnera.demo.LockDevice.LockDeviceStatus;
import com.jalnera.demo.MainActivity;
import com.jalnera.lock.LockStandIn;
import com.jalnera.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** A saved lock in range: unlock, auto-unlock, reconnect and battery, delete, Bluetooth off and on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	private AppHost host;
	private MainActivity activity;
	private LockDevice saved;

	@Before
	public void setUp() {
		saved = new LockDevice("E-PAD1", LockStandIn.ADDRESS, "000000", false);
		// Saved here but loaded only when start launches the app, so any change made to it before
		// start is what the app sees.
		DB.saveLockDevice(saved);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Every test calls start, which is where host is set.
		host.stop();
	}

	private LockDevice start() {
		host = new AppHost();
		activity = host.launchMain();
		// The chooser shown at launch is dismissed, so later dialog lookups see only the dialogs
		// the test opens.
		ShadowDialog.getLatestDialog().dismiss();
		return host.connectLock();
	}

	/** The first row, as the next frame lays it out. */
	private View row() {
		// Advancing the main looper by 20 ms runs any pending layout, so the row reflects the
		// latest state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return ((ListView) activity.findViewById(R.id.device_list)).getChildAt(0);
	}

	/** A finger's tap at the view's centre, dispatched to the list as a touch on the screen is. */
	private void tap(View view) {
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		// The view's bounds, moved into the list's coordinates, give the centre point; a down and
		// an up at that point, at the same time, reach the row through the list the way a real tap
		// does.
		Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		list.offsetDescendantRectToMyCoords(view, rect);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		AppHost.idle();
	}

	private String status() {
		return ((TextView) row().findViewById(R.id.status)).getText().toString();
	}

	private String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void reconnectsInTheBackgroundAndShowsTheBattery() {
		start();
		assertEquals("Connected", status());
		assertEquals("85%", ((TextView) row().findViewById(R.id.txt_battery)).getText().toString());
		assertTrue(row().findViewById(R.id.txt_battery).isShown());
		assertFalse(row().findViewById(R.id.btn_del).isShown());
		ImageView icon = (ImageView) row().findViewById(R.id.img_battery);
		assertEquals(R.drawable.battery_100, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unlockButtonUnlocksThenAsksToChangeTheFactoryCode() {
		LockDevice device = start();
		// The status is Unlocking right after the tap and becomes Unlocked only after the lock
		// replies.
		tap(row().findViewById(R.id.unlock_btn));
		assertEquals(LockDeviceStatus.StatusUnlocking, device.getDeviceStatus());
		assertTrue(AppHost.idleUntil(() -> device.getDeviceStatus() == LockDeviceStatus.StatusUnlocked));
		assertEquals("Unlocked", status());
		// Unlocking with the saved "000000" raises the change-code alert, whose positive button
		// opens the login activity for this address.
		assertEquals(activity.getString(R.string.change_code_immediately), latestMessage());

		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityLoginNew.class.getName(), login.getComponent().getClassName());
		assertEquals(LockStandIn.ADDRESS, login.getStringExtra("device_address"));
	}

	@Test
	public void wrongCodeTurnsAutoUnlockOffAndAsksForTheCodeAgain() {
		LockDevice device = start();
		device.setAutoUnlock(true);
		// The lock now expects a code other than the saved "000000", so the unlock fails.
		host.lock.code = "123456";
		row().findViewById(R.id.unlock_btn).performClick();
		assertTrue(AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.wrong_password).equals(latestMessage())));
		// A wrong code turns auto-unlock off, and confirming the alert opens the code prompt.
		assertFalse(device.isAutoUnlock());

		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_password));
	}

	@Test
	public void autoUnlockSwitchUnlocksNow() {
		LockDevice device = start();
		View button = row().findViewById(R.id.btn_popup);
		// With a code stored, turning the switch on saves auto-unlock and unlocks at once; the
		// switch then shows on_switch.
		button.performClick();
		assertTrue(AppHost.idleUntil(() -> device.getDeviceStatus() == LockDeviceStatus.StatusUnlocked));
		assertTrue(DB.getAllLockDevices().get(0).isAutoUnlock());
		assertEquals(R.drawable.on_switch,
				shadowOf(row().findViewById(R.id.btn_popup).getBackground()).getCreatedFromResId());
	}

	@Test
	public void codePromptRefusesAShortCodeAndTheSwitchStaysOffWithoutOne() {
		// The code is cleared in the database before launch, so the app loads the lock with no
		// code.
		saved.setDevicePassword(null);
		DB.updateLockDevice(saved);
		start();
		row().findViewById(R.id.unlock_btn).performClick();
		View prompt = ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).getRootView();
		((EditText) prompt.findViewById(R.id.txt_password)).setText("1234");
		((EditText) prompt.findViewById(R.id.txt_passwordConfirmation)).setText("1234");
		// A four-digit code is refused with the length toast, and nothing is stored.
		prompt.findViewById(R.id.btnSave).performClick();
		assertEquals(activity.getString(R.string.passsword_length), ShadowToast.getTextOfLatestToast());
		assertNull(DB.getAllLockDevices().get(0).getDevicePassword());

		// With no stored code the switch opens the prompt, and cancelling the prompt leaves the
		// switch off.
		row().findViewById(R.id.btn_popup).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		assertEquals(R.drawable.off_switch,
				shadowOf(row().findViewById(R.id.btn_popup).getBackground()).getCreatedFromResId());
	}

	@Test
	public void autoUnlockUnlocksAfterTheBatteryReadOnConnecting() {
		saved.setAutoUnlock(true);
		DB.updateLockDevice(saved);
		LockDevice device = start();
		// Auto-unlock saved before launch is expected to unlock once connecting has read the
		// battery.
		assertTrue(AppHost.idleUntil(() -> device.getDeviceStatus() == LockDeviceStatus.StatusUnlocked));
	}

	@Test
	public void editThenDeleteRemovesAndDisconnectsTheLock() {
		start();
		// A stored login password lets the test check that deleting the lock resets it to the
		// empty string.
		Utilities.setSharedPreferencesString(activity, "deviceLoginPassword" + LockStandIn.ADDRESS, "secret1");
		activity.findViewById(R.id.btn_edit).performClick();
		View edit = row().findViewById(R.id.img_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		ViewGroup swipe = (ViewGroup) row();
		View delete = swipe.findViewById(R.id.btn_del);
		// The delete button slides in, so the test waits until the row's second child has moved
		// left by exactly the button's width before tapping it.
		assertTrue(AppHost.idleUntil(() -> swipe.getChildAt(1).getTranslationX() == -delete.getWidth()));
		tap(delete);
		assertEquals("Remove the lock E-PAD1?", latestMessage());
		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);

		List<BluetoothGatt> gatts = shadowOf(host.lock.device).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		assertTrue(AppHost.idleUntil(() -> !shadowOf(gatt).isConnected()));
		assertTrue(DB.getAllLockDevices().isEmpty());
		assertEquals(0, ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount());
		// With the last lock gone, its stored login password reads back empty and the edit button
		// is GONE.
		assertEquals("", Utilities.getSharedPreferencesString(activity, "deviceLoginPassword" + LockStandIn.ADDRESS));
		assertEquals(View.GONE, activity.findViewById(R.id.btn_edit).getVisibility());
	}

	@Test
	public void bluetoothOffDisconnectsAndPromptsThenOnReconnects() {
		LockDevice device = start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Disabling the adapter is followed by a TURNING_OFF state broadcast sent by the test,
		// which is what the app reacts to.
		shadowOf(adapter).setEnabled(false);
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		assertTrue(AppHost.idleUntil(() -> device.getDeviceStatus() == LockDeviceStatus.StatusDisconnect));
		assertEquals("Disconnected", status());
		assertEquals(activity.getString(R.string.open_bt_hint), latestMessage());

		// Accepting the prompt enables the adapter; the STATE_ON broadcast and connectLock then
		// bring back the Connected status.
		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
		assertTrue(adapter.isEnabled());
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		host.connectLock();
		assertEquals("Connected", status());
	}
}
