/*
 * Checks that a progress dialog will not show while another instance is already showing, so the
 * showing state is shared between instances. It also checks that a dialog whose activity was
 * destroyed stops blocking once its window is removed. Each dismissal is followed by idle, so it
 * finishes before the next show.
 */
package com.jalnera.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalnera.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyProgressDialogTest {

	@Test
	public void aSecondShowWhileOneIsShowingDoesNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyProgressDialog first = new MyProgressDialog(activity);
		MyProgressDialog second = new MyProgressDialog(activity);
		first.show();
		// The second show is ignored while the first dialog is up; after the first is dismissed
		// and the looper idles, the same instance shows normally.
		second.show();
		assertTrue(first.isShowing());
		assertFalse(second.isShowing());

		first.dismiss();
		AppHost.idle();
		second.show();
		assertTrue(second.isShowing());
		second.dismiss();
		AppHost.idle();
	}

	@Test
	public void aDialogLeftShowingByADestroyedActivityDoesNotBlockTheNext() {
		ActivityController<Activity> rotated = Robolectric.buildActivity(Activity.class).setup();
		MyProgressDialog left = new MyProgressDialog(rotated.get());
		left.show();
		AppHost.idle();
		rotated.pause().stop().destroy();
		// As Android does for the windows that a destroyed activity leaves open
		left.getWindow().getWindowManager().removeViewImmediate(left.getWindow().getDecorView());
		AppHost.idle();

		// A dialog from a new activity shows even though left was never dismissed.
		MyProgressDialog next = new MyProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
		next.show();
		assertTrue(next.isShowing());
		next.dismiss();
		AppHost.idle();
	}
}
