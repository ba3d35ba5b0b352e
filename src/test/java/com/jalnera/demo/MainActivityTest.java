package com.jalnera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.AppHost;
import com.jalnera.db.DB;
import com.jalnera.fragment.AboutUsFragment;
import com.jalnera.fragment.DeviceFragment;
import com.jalnera.fragment.NewManageFragment;
import com.jalnera.lock.LockStandIn;
import com.jalnera.models.MyProgressDialog;
import com.jalnera.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The start, the tabs, the menu and the background alarm. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() throws InterruptedException {
		host.stop();
	}

	@Test
	public void startsWithThreeTabsTheDeviceListAndTheAddLockPopup() {
		MainActivity activity = host.launchMain();

		TextView tab = (TextView) activity.findViewById(R.id.device);
		assertEquals("Device", tab.getText().toString());
		assertEquals("fonts/Dosis-Medium.ttf", shadowOf(tab.getTypeface()).getFontDescription().getFamilyName());
		assertEquals("Manage", ((TextView) activity.findViewById(R.id.manage)).getText().toString());
		assertEquals("About us", ((TextView) activity.findViewById(R.id.about_us)).getText().toString());
		// The device tab's fragment is found by the tag device.
		assertTrue(activity.getFragmentManager().findFragmentByTag("device") instanceof DeviceFragment);
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		assertNotNull(list.getAdapter());
		// With the popup preference unset, the add-lock dialog shows at start.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.layout_ePad));
	}

	@Test
	public void aRequestAddedBeforeTheServiceIsBoundIsHandedOnOnceItIs() {
		// Added before launchMain binds the service; the connected broadcast shows the request was
		// kept and handed on after binding.
		BleRequest connect = new BleRequest(BleRequest.RequestType.TypeConnect);
		connect.setDeviceAddress(LockStandIn.ADDRESS);
		host.app.addBlerequest(connect);
		host.launchMain();
		assertTrue(AppHost.idleUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
				.anyMatch(sent -> "com.nathlock.demo.ACTION_GATT_CONNECTED".equals(sent.getAction()))));
	}

	@Test
	public void popupTurnedOffIsNotShown() {
		// A true value under popup means the start shows no dialog.
		Utilities.setSharedPreferencesBoolean(host.app, "popup", true);
		host.launchMain();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void tabsSwitchBetweenDeviceManageAndAboutUs() {
		MainActivity activity = host.launchMain();
		// Each tap replaces the fragment in the container, idle lets the transaction run, and the
		// tapped tab gets its selected background.
		activity.findViewById(R.id.manage).performClick();
		AppHost.idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof NewManageFragment);
		assertEquals(R.drawable.satting_selected,
				shadowOf(activity.findViewById(R.id.manage).getBackground()).getCreatedFromResId());

		activity.findViewById(R.id.about_us).performClick();
		AppHost.idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof AboutUsFragment);

		activity.findViewById(R.id.device).performClick();
		AppHost.idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DeviceFragment);
		assertEquals(R.drawable.home_selected,
				shadowOf(activity.findViewById(R.id.device).getBackground()).getCreatedFromResId());
	}

	@Test
	public void menuScansAndExitStopsTheService() throws InterruptedException {
		MainActivity activity = host.launchMain();
		shadowOf(activity).clickMenuItem(R.id.start_scan);
		MyProgressDialog scan = DeviceFragment.mScanDialog;
		assertTrue(scan.isShowing());
		assertTrue(AppHost.idleUntil(() -> {
			host.lock.advertise();
			return !scan.isShowing();
		}));
		assertEquals("E-PAD1", DB.getAllLockDevices().get(0).getDeviceName());

		GattOperator operator = BleService.mGattOperator;
		// Exit finishes the activity and stores false under run_in_background; reading with a
		// default of true makes a missing key fail the check.
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
		assertFalse(host.app.getSharedPreferences("setting", 0).getBoolean("run_in_background", true));
		// Only after destroy is the service both asked to stop and unbound.
		host.main.pause().stop().destroy();
		// As Android does, a service asked to stop is destroyed once nothing is bound to it.
		assertEquals(BleService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		host.stop();
		// Once host.stop destroys the service, the operator thread ends within two seconds.
		operator.join(2000);
		assertFalse(operator.isAlive());
	}

	@Test
	public void resumeSchedulesTheAlarmThatRestartsTheService() throws Exception {
		host.launchMain();
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

		// Cleared first so that only the start caused by the alarm is seen.
		shadowOf(host.app).clearStartedServices();
		alarm.operation.send();
		AppHost.idle();
		assertEquals(BleService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}
}
