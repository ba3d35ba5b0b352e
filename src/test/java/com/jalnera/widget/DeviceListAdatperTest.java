/*
 * Checks the list adapter's row for one lock by calling getView directly with no convert view, so
 * each call builds a new row from the lock's current fields. Between calls the tests change the
 * lock's status, battery level and code. They then read the status text and its colour, the unlock
 * button's visibility, the battery text and icon, and which dialog a button opens.
 */
package com.jalnera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.demo.LockDevice;
import com.jalnera.demo.LockDevice.LockDeviceStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdatperTest {
	private final List<LockDevice> locks = new ArrayList<>();
	/**
	 * The one lock in the adapter's list; tests change it in place between row builds.
	 */
	private final LockDevice lock = new LockDevice("E-PAD1", "E0:7D:EA:00:00:04", "000000", false);
	private Activity activity;
	private DeviceListAdatper adapter;
	private ListView parent;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		locks.add(lock);
		adapter = new DeviceListAdatper(locks, activity);
		parent = new ListView(activity);
	}

	private View row() {
		return adapter.getView(0, null, parent);
	}

	@Test
	public void eachStatusHasItsTextColourAndUnlockButton() {
		// The green used for the connected states, compared as an exact colour value.
		int green = Color.rgb(76, 218, 100);
		// Only Disconnect and Connecting hide the unlock button; Unlock failed keeps it visible
		// but shows red.
		Object[][] statuses = {
				{LockDeviceStatus.StatusDisconnect, "Disconnected", Color.RED, View.GONE},
				{LockDeviceStatus.StatusConnecting, "Connecting…", Color.RED, View.GONE},
				{LockDeviceStatus.StatusConnected, "Connected", green, View.VISIBLE},
				{LockDeviceStatus.StatusUnlocking, "Unlocking…", green, View.VISIBLE},
				{LockDeviceStatus.StatusUnlocked, "Unlocked", green, View.VISIBLE},
				{LockDeviceStatus.StatusUnlockFailed, "Unlock failed", Color.RED, View.VISIBLE},
		};
		for (Object[] s : statuses) {
			lock.setDeviceStatus((LockDeviceStatus) s[0]);
			View row = row();
			TextView status = (TextView) row.findViewById(R.id.status);
			assertEquals(s[1], status.getText().toString());
			assertEquals(s[0].toString(), s[2], status.getCurrentTextColor());
			assertEquals(s[0].toString(), s[3], row.findViewById(R.id.unlock_btn).getVisibility());
		}
	}

	@Test
	public void batteryBandsAtTheirEdges() {
		// Each row holds a level, the expected percentage and the expected icon; levels below 0
		// and above 100 both show 0% with battery_0, and each band includes its upper edge, so 10
		// picks battery_10 and 11 picks battery_20.
		int[][] bands = {
				{-1, 0, R.drawable.battery_0}, {0, 0, R.drawable.battery_0}, {1, 1, R.drawable.battery_10},
				{10, 10, R.drawable.battery_10}, {11, 11, R.drawable.battery_20}, {20, 20, R.drawable.battery_20},
				{21, 21, R.drawable.battery_40}, {40, 40, R.drawable.battery_40}, {41, 41, R.drawable.battery_60},
				{60, 60, R.drawable.battery_60}, {61, 61, R.drawable.battery_80}, {80, 80, R.drawable.battery_80},
				{81, 81, R.drawable.battery_100}, {100, 100, R.drawable.battery_100}, {101, 0, R.drawable.battery_0},
		};
		for (int[] band : bands) {
			lock.batteryLevel = band[0];
			View row = row();
			assertEquals(band[1] + "%", ((TextView) row.findViewById(R.id.txt_battery)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.img_battery);
			assertEquals("level " + band[0], band[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void unlockAndAutoUnlockAskForTheCodeWhenNoneIsStored() {
		// With Bluetooth enabled and the code cleared, either button is expected to open the code
		// prompt.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		lock.setDevicePassword(null);
		int[] buttons = {R.id.unlock_btn, R.id.btn_popup};
		for (int button : buttons) {
			// Resetting the recorded dialogs on each pass makes the latest dialog the one this
			// click opened, and each click starts from a Connected lock.
			ShadowDialog.reset();
			lock.setDeviceStatus(LockDeviceStatus.StatusConnected);
			row().findViewById(button).performClick();
			assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_password));
		}
	}
}
