package com.jalnera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen and registering an administrator. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
	private AppHost host;

	@Before
	public void setUp() {
		DB.saveLockDevice(new LockDevice("E-PAD1", LockStandIn.ADDRESS, "000000", false));
		host = new AppHost();
		host.launchMain();
	}

	@After
	public void tearDown() throws InterruptedException {
		host.stop();
	}

	private ActivityController<ActivityLoginNew> login() {
		Intent intent = new Intent(host.app, ActivityLoginNew.class).putExtra("device_address", LockStandIn.ADDRESS);
		return Robolectric.buildActivity(ActivityLoginNew.class, intent).setup();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static View changeCodeDialog() {
		// getRootView climbs from the field to the dialog's top view, so the dialog's other
		// controls can be found from it.
		return ShadowDialog.getLatestDialog().findViewById(R.id.txt_lockPassword).getRootView();
	}

	@Test
	public void loginThenNewCodeIsModifiedAndStored() {
		host.connectLock();
		host.lock.adminName = "admin";
		host.lock.adminPassword = "secret1";
		ActivityLoginNew activity = login().get();
		activity.findViewById(R.id.login_btn).performClick();
		// With nothing typed, the name is checked first and its toast shows.
		assertEquals(activity.getString(R.string.empty_username), ShadowToast.getTextOfLatestToast());

		type(activity.getWindow().getDecorView(), R.id.name, "admin");
		type(activity.getWindow().getDecorView(), R.id.password, "secret1");
		activity.findViewById(R.id.login_btn).performClick();
		// A successful login stores true under deviceLogin plus the address and the password under
		// deviceLoginPassword plus the address; polling waits for the lock's reply.
		assertTrue(AppHost.idleUntil(() -> Utilities.getSharedPreferencesBoolean(activity, "deviceLogin" + LockStandIn.ADDRESS)));
		assertEquals("secret1", Utilities.getSharedPreferencesString(activity, "deviceLoginPassword" + LockStandIn.ADDRESS));

		// The dialog is looked up again after the tap, because it is found as the newest dialog
		// each time.
		changeCodeDialog().findViewById(R.id.layout_passwordType).performClick();
		changeCodeDialog().findViewById(R.id.btnCancel).performClick();
		// Logged in again, the new dialog starts hidden and its first tap shows the code.
		activity.findViewById(R.id.login_btn).performClick();
		assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_lockPassword) != null));
		View dialog = changeCodeDialog();
		dialog.findViewById(R.id.layout_passwordType).performClick();
		// After one tap the field uses plain text input and the toggle shows the selected
		// drawable.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog.findViewById(R.id.txt_lockPassword)).getInputType());
		assertEquals(R.drawable.seleceted,
				shadowOf(((ImageView) dialog.findViewById(R.id.imgShowPassword)).getDrawable()).getCreatedFromResId());
		type(dialog, R.id.txt_lockPassword, "654321");
		type(dialog, R.id.txt_confirmPassword, "654321");
		dialog.findViewById(R.id.btnSave).performClick();
		assertTrue(AppHost.idleUntil(() -> "654321".equals(DB.getAllLockDevices().get(0).getDevicePassword())));
		assertEquals("654321", host.lock.code);
		assertEquals(activity.getString(R.string.password_changed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
		// OK on that dialog finishes the login screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginErrorsAreShown() {
		ActivityLoginNew activity = login().get();
		View screen = activity.getWindow().getDecorView();
		type(screen, R.id.name, "admin");
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals(activity.getString(R.string.empty_password), ShadowToast.getTextOfLatestToast());

		// The lock is saved but BleService has no link to it: the login finds no connection.
		type(screen, R.id.password, "secret1");
		activity.findViewById(R.id.login_btn).performClick();
		assertTrue(AppHost.idleUntil(() -> activity.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast())));

		// With the stored status reading disconnected, the toast is checked straight after the
		// click, with no waiting.
		Utilities.setSharedPreferencesString(activity, "deviceStatus_" + LockStandIn.ADDRESS, "disconnected");
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

		// Each action at the same index pairs with its toast message.
		String[] actions = {"com.nathlock.demo.ACTION_DEVICE_MODIFY_PASSWORD_FAILED", "com.nathlock.demo.ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN"};
		int[] messages = {R.string.password_modify_failed, R.string.not_logedin};
		for (int i = 0; i < actions.length; i++) {
			activity.sendBroadcast(new Intent(actions[i]).putExtra("address", LockStandIn.ADDRESS));
			AppHost.idle();
			assertEquals(activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void registerThenLoginWithTheNewAdministrator() {
		host.connectLock();
		ActivityController<ActivityLoginNew> login = login();
		// The register button starts the register screen. Its intent is reused to build that
		// screen, and the login screen is paused as it would be under another activity.
		login.get().findViewById(R.id.register).performClick();
		Intent intent = shadowOf(login.get()).getNextStartedActivity();
		login.pause();
		ActivityController<ActivityRegisterNew> register = Robolectric.buildActivity(ActivityRegisterNew.class, intent).setup();
		View screen = register.get().getWindow().getDecorView();
		type(screen, R.id.name, "admin");
		type(screen, R.id.password, "secret1");
		type(screen, R.id.password2, "secret2");
		register.get().findViewById(R.id.register).performClick();
		// Passwords that differ stop the register with a toast.
		assertEquals(register.get().getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.password2, "secret1");
		register.get().findViewById(R.id.register).performClick();
		assertTrue(AppHost.idleUntil(() -> register.get().getString(R.string.successfully_registered).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		assertEquals("admin", host.lock.adminName);
		assertEquals(register.get().getString(R.string.successfully_registered),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		AppHost.clickLatestAlert(DialogInterface.BUTTON_POSITIVE);
		// OK finishes the register screen, which is torn down before the login screen resumes.
		assertTrue(register.get().isFinishing());
		register.pause().stop().destroy();

		// Resuming logs in with the new administrator with no tap: the flag and name are stored,
		// and exactly one change-code dialog shows.
		login.resume();
		assertTrue(AppHost.idleUntil(() -> Utilities.getSharedPreferencesBoolean(host.app, "deviceLogin" + LockStandIn.ADDRESS)));
		assertEquals("admin", Utilities.getSharedPreferencesString(host.app, "deviceLoginName" + LockStandIn.ADDRESS));
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog.isShowing() && dialog.findViewById(R.id.txt_lockPassword) != null).count());

		// A second register for this lock, which now has an administrator, gets the
		// already-registered message.
		ActivityRegisterNew again = Robolectric.buildActivity(ActivityRegisterNew.class, intent).setup().get();
		type(again.getWindow().getDecorView(), R.id.name, "other");
		type(again.getWindow().getDecorView(), R.id.password, "secret3");
		type(again.getWindow().getDecorView(), R.id.password2, "secret3");
		again.findViewById(R.id.register).performClick();
		assertTrue(AppHost.idleUntil(() -> again.getString(R.string.already_register).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
	}
}
