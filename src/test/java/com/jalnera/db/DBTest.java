/*
 * Checks the lock table end to end: three saves where the third reuses an address leave two rows
 * in save order, the fields read back, an update is stored, and a delete leaves the other row.
 */
package com.jalnera.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalnera.demo.LockDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

	@Test
	public void savesUpdatesReadsBackAndDeletesLocks() {
		DB.saveLockDevice(new LockDevice("E-PAD1", "AA:00:00:00:00:01", null, true));
		DB.saveLockDevice(new LockDevice("E-PAD2", "AA:00:00:00:00:02", "123456", false));
		// This has the second lock's address, so the count stays at 2 and the second row keeps its
		// 123456 password.
		DB.saveLockDevice(new LockDevice("again", "AA:00:00:00:00:02", null, false));
		List<LockDevice> all = DB.getAllLockDevices();
		assertEquals(2, all.size());
		LockDevice first = all.get(0);
		assertEquals("E-PAD1", first.getDeviceName());
		assertNull(first.getDevicePassword());
		assertFalse(first.isAutoUnlock());
		assertEquals("123456", all.get(1).getDevicePassword());
		assertEquals(2, DB.getMaxID());

		first.setDeviceName("Front door");
		first.setDevicePassword("000000");
		first.setAutoUnlock(true);
		DB.updateLockDevice(first);
		LockDevice read = DB.getAllLockDevices().get(0);
		assertEquals("Front door", read.getDeviceName());
		assertEquals("000000", read.getDevicePassword());
		assertTrue(read.isAutoUnlock());

		DB.deleteLockDevice(first);
		all = DB.getAllLockDevices();
		assertEquals(1, all.size());
		assertEquals("AA:00:00:00:00:02", all.get(0).getDeviceAddress());
		// The max id is still 2 after id 1 is deleted, so it is not the row count, which is now 1.
		assertEquals(2, DB.getMaxID());
	}
}
