package com.jalnera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.AppHost;
import com.jalnera.db.DB;
import com.jalnera.lock.LockStandIn;
import com.jalnera.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Manage tab, a lock's settings and the general settings. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
	private AppHost host;
	private MainActivity main;

	@Before
	public void setUp() {
		// Saved before the main activity launches, so the app starts with this lock already in its
		// list.
		DB.saveLockDevice(new LockDevice("E-PAD1", LockStandIn.ADDRESS, "000000", false));
		host = new AppHost();
		main = host.launchMain();
	}

	@After
	public void tearDown() throws InterruptedException {
		host.stop();
	}

	/**
	 * Builds a fresh settings activity for the saved lock with the address and name extras it
	 * reads; each call gives a new instance that sees the database and preferences as they are at
	 * that moment.
	 */
	private NewManageActivity lockSettings() {
		Intent intent = new Intent(host.app, NewManageActivity.class)
				.putExtra("device_address", LockStandIn.ADDRESS).putExtra("device_name", "E-PAD1");
		return Robolectric.buildActivity(NewManageActivity.class, intent).setup().get();
	}

	@Test
	public void manageTabListsLocksAndOpensTheirSettingsAndProducts() {
		main.findViewById(R.id.manage).performClick();
		AppHost.idle();
		// A ListView has no child rows until it is measured and laid out, so it gets a 480 by 800
		// pixel size before getChildAt(0) is read.
		ListView list = (ListView) main.findViewById(R.id.listview);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals("E-PAD1", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

		// Clicking the first row is expected to start the settings activity with the lock's
		// address and name as extras.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(NewManageActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(LockStandIn.ADDRESS, settings.getStringExtra("device_address"));
		assertEquals("E-PAD1", settings.getStringExtra("device_name"));

		main.findViewById(R.id.layout_products).performClick();
		assertEquals(GeneralSettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void renamesTheLockButSavesNoBlankName() {
		NewManageActivity activity = lockSettings();
		activity.findViewById(R.id.modify_name).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Garage");
		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Garage", DB.getAllLockDevices().get(0).getDeviceName());
		assertEquals("Settings of \"Garage\"", ((TextView) activity.findViewById(R.id.txt_deviceName)).getText().toString());

		// A name of only spaces must be refused, so the stored name stays "Garage".
		activity.findViewById(R.id.modify_name).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("  ");
		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Garage", DB.getAllLockDevices().get(0).getDeviceName());
	}

	@Test
	public void changeCodeLogsInWithTheStoredLoginThenModifies() {
		// With no stored login preferences for this address, the login button opens the login
		// activity rather than the change-code dialog.
		host.connectLock();
		NewManageActivity notLoggedIn = lockSettings();
		notLoggedIn.findViewById(R.id.login).performClick();
		assertEquals(ActivityLoginNew.class.getName(),
				shadowOf(notLoggedIn).getNextStartedActivity().getComponent().getClassName());

		host.lock.adminName = "admin";
		host.lock.adminPassword = "secret1";
		Utilities.setSharedPreferencesBoolean(host.app, "deviceLogin" + LockStandIn.ADDRESS, true);
		Utilities.setSharedPreferencesString(host.app, "deviceLoginName" + LockStandIn.ADDRESS, "admin");
		Utilities.setSharedPreferencesString(host.app, "deviceLoginPassword" + LockStandIn.ADDRESS, "secret1");
		NewManageActivity activity = lockSettings();
		activity.findViewById(R.id.login).performClick();
		// Views are looked up from the root of the tree that holds btnSave, so the dialog's whole
		// layout is reachable.
		View first = ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).getRootView();
		first.findViewById(R.id.layout_passwordType).performClick();
		first.findViewById(R.id.btnCancel).performClick();
		// A dialog opened again starts hidden, and its first tap shows the code.
		activity.findViewById(R.id.login).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).getRootView();
		dialog.findViewById(R.id.layout_passwordType).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog.findViewById(R.id.txt_lockPassword)).getInputType());
		((EditText) dialog.findViewById(R.id.txt_lockPassword)).setText("654321");
		((EditText) dialog.findViewById(R.id.txt_confirmPassword)).setText("654321");
		dialog.findViewById(R.id.btnSave).performClick();

		assertTrue(AppHost.idleUntil(() -> "654321".equals(DB.getAllLockDevices().get(0).getDevicePassword())));
		assertEquals("654321", host.lock.code);
	}

	@Test
	public void generalSettingsSwitchesAreKeptAndHideThePopupAndTheList() {
		GeneralSettingActivity settings = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
		String[] keys = {"popup", "epad", "ewind", "ehandle", "eknob"};
		int[] ids = {R.id.btn_popup, R.id.btn_epad, R.id.btn_eWind, R.id.btn_eHandle, R.id.btn_eKnob};
		// Each switch clicked once is expected to store true under its key and show the off_switch
		// drawable; clicking eknob a second time stores false.
		for (int i = 0; i < ids.length; i++) {
			View button = settings.findViewById(ids[i]);
			button.performClick();
			assertTrue(keys[i], Utilities.getSharedPreferencesBoolean(settings, keys[i]));
			assertEquals(R.drawable.off_switch, shadowOf(button.getBackground()).getCreatedFromResId());
		}
		settings.findViewById(R.id.btn_eKnob).performClick();
		assertEquals(false, Utilities.getSharedPreferencesBoolean(settings, "eknob"));

		// Clearing the recorded dialogs means the null check below sees only dialogs from the new
		// main activity; with these settings none is shown and device_list is INVISIBLE.
		ShadowDialog.reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.device_list).getVisibility());
	}
}
