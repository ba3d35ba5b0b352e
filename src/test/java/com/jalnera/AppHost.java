package com.jalnera;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.jalnera.demo.BleService;
import com.jalnera.demo.DemoApplication;
import com.jalnera.demo.MainActivity;
import com.jalnera.lock.LockStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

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

	public AppHost() {
		app = (DemoApplication) RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		lock = new LockStandIn(app);
		service = Robolectric.buildService(BleService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
				service.get().onBind(null));
	}

	public MainActivity launchMain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
					new int[request.requestedPermissions.length]);
		}
		idle();
		return activity;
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

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Destroys BleService, so that GattOperator and the periodic scan stop. */
	public void stop() {
		service.destroy();
		idle();
	}
}
