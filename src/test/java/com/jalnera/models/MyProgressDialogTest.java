package com.jalnera.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalnera.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProgressDialogTest {

	@Test
	public void aSecondShowWhileOneIsShowingDoesNothing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyProgressDialog first = new MyProgressDialog(activity);
		MyProgressDialog second = new MyProgressDialog(activity);
		first.show();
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
}
