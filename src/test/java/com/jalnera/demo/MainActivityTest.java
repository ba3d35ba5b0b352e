package com.jalnera.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.elocks.elocks.R;
import com.jalnera.AppHost;
import com.jalnera.fragment.DeviceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void startsWithThreeTabsAndTheDeviceList() {
		MainActivity activity = host.launchMain();

		assertEquals("Device", ((TextView) activity.findViewById(R.id.device)).getText().toString());
		assertEquals("Manage", ((TextView) activity.findViewById(R.id.manage)).getText().toString());
		assertEquals("About us", ((TextView) activity.findViewById(R.id.about_us)).getText().toString());
		assertTrue(activity.getFragmentManager().findFragmentByTag("device") instanceof DeviceFragment);
		ListView list = (ListView) activity.findViewById(R.id.device_list);
		assertNotNull(list.getAdapter());
	}
}
