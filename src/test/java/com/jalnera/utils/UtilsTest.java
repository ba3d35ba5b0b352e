/*
 * Feeds Utils.findUUIDs hand-built BLE advertising records to check that it finds a UUID in both
 * 16-bit and 128-bit service lists. Each record is a length byte, counting the type and payload,
 * followed by a type byte and the payload. The records are packed into a 62-byte zero-filled
 * buffer, so the bytes after the last record read as a zero length.
 */
package com.jalnera.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class UtilsTest {
	private static final String LOCK = Constants.SERVICE_BLE_LOCK;

	// A [length][type][payload] record listing one 128-bit UUID, its bytes little-endian.
	private static byte[] uuid128(byte type) {
		UUID uuid = UUID.fromString(LOCK);
		return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put(type)
				.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
	}

	private static byte[] join(byte[]... records) {
		ByteBuffer all = ByteBuffer.allocate(62);
		for (byte[] record : records) {
			all.put(record);
		}
		return all.array();
	}

	@Test
	public void findUUIDsReadsBothListsSkipsOtherRecordsAndStopsAtAZeroLength() {
		byte[] flags = {2, 0x01, 0x06};
		byte[] name = {6, 0x09, 'E', '-', 'P', 'A', 'D'};
		byte[] battery16 = {5, 0x03, 0x0a, 0x18, 0x0f, 0x18};

		// The 16-bit entry 0x0f 0x18 is read little-endian as 0x180F and matched against its full
		// 128-bit form.
		assertTrue(Utils.findUUIDs("0000180f-0000-1000-8000-00805f9b34fb", join(flags, battery16)));
		assertTrue(Utils.findUUIDs(LOCK, join(flags, name, uuid128((byte) 0x07))));
		assertTrue(Utils.findUUIDs(LOCK, join(battery16, uuid128((byte) 0x06))));
		// With no list naming the lock's UUID nothing matches, and a zero length ends the scan
		// before the record that follows it.
		assertFalse(Utils.findUUIDs(LOCK, join(flags, battery16, name)));
		assertFalse(Utils.findUUIDs(LOCK, join(flags, new byte[] {0}, uuid128((byte) 0x07))));
	}
}
