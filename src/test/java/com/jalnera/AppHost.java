package com.jalnera;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.jalnera.demo.BleService;
import com.jalnera.demo.DemoApplication;
import com.jalnera.demo.GattOperator;
import com.jalnera.demo.LockDevice;
import com.jalnera.demo.MainActivity;
import com.jalnera.fragment.DeviceFragment;
import com.jalnera.lock.LockStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric leaves out: Bluetooth on with the lock stand-in in range,
 * BleService created on startService and bound through its binder, the permission request answered
 * as a user tapping Allow, and the main looper run while other threads broadcast.
 */
public class AppHost {
	public final DemoApplication app;
	public final LockStandIn lock;
	public final ServiceController<BleService> service;
	public ActivityController<MainActivity> main;
	private boolean stopped;

	public AppHost() {
		app = (DemoApplication) RuntimeEnvironment.getApplication();
		// The app's static flags outlive a test; a new start begins with none set.
		DeviceFragment.isAddLock = false;
		DeviceFragment.isAddedLock = false;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		lock = new LockStandIn(app);
		service = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
				service.get().onBind(null));
	}

	public MainActivity launchMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[request.requestedPermissions.length]);
		}
		idle();
		shadowOf(app).clearNextStartedActivities();
		return activity;
	}

	/** Lets the lock advertise until BleService has connected to it and read its battery. */
	public LockDevice connectLock() {
		LockDevice device = service.get().findLockDevice(LockStandIn.ADDRESS);
		if (!idleUntil(() -> {
			lock.advertise();
			return device.getDeviceStatus() == LockDevice.LockDeviceStatus.StatusConnected && device.batteryLevel >= 0;
		})) {
			throw new AssertionError("the lock did not connect");
		}
		return device;
	}

	/** Runs the main looper, with short sleeps, until the condition holds or a few seconds pass. */
	public static boolean idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Clicks a button of the newest alert dialog; the dialog hands the click on through the looper. */
	public static void clickLatestAlert(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Destroys BleService, once, so that GattOperator and the periodic scan stop, and waits for
	 * GattOperator's last broadcasts, so that none reaches the next test.
	 */
	public void stop() throws InterruptedException {
		if (stopped) {
			return;
		}
		stopped = true;
		GattOperator operator = BleService.mGattOperator;
		service.destroy();
		if (operator != null) {
			operator.join(5000);
		}
		idle();
	}
}
