package com.jalnera.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class Utils {
	public static boolean isBTEnabled() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		return btAdapter.isEnabled();
	}

	public static void debug(String tag, String msg) {
		// Prefixes the thread name, e.g. "[main] msg".
		Log.d(tag, "[" + Thread.currentThread().getName() + "] " + msg);
	}

	/**
	 * Swaps a static Typeface field such as DEFAULT; only typefaces read after this call use the
	 * new font.
	 */
	public static void overrideFont(Context context,
			String defaultFontNameToOverride, String customFontFileNameInAssets) {
		Log.e("overrideFont", "Override font");
		try {

			final Typeface customFontTypeface = Typeface.createFromAsset(
					context.getAssets(), customFontFileNameInAssets);

			final Field defaultFontTypefaceField = Typeface.class
					.getDeclaredField(defaultFontNameToOverride);
			// Needed because the field is not public; set(null, ...) works because it is static.
			defaultFontTypefaceField.setAccessible(true);
			defaultFontTypefaceField.set(null, customFontTypeface);
		} catch (NoSuchFieldException nsf) {
			Log.e("exception",
					"New Can not set custom font "
							+ customFontFileNameInAssets + " instead of "
							+ defaultFontNameToOverride);
			nsf.printStackTrace();
		} catch (Exception exc) {
			Log.e("exception",
					"Can not set custom font " + customFontFileNameInAssets
							+ " instead of " + defaultFontNameToOverride);
			exc.printStackTrace();
		}
	}

	/**
	 * Walks advertising data as [length][type][payload] records; length counts the type byte.
	 */
	public static boolean findUUIDs(String UUIDStr, byte[] advertisedData) {
		int len;
		// Stops with fewer than two bytes left, since a record needs its length and type.
		for (int i = 0; i < advertisedData.length - 2;) {
			len = advertisedData[i++] & 0xFF;
			// A zero length marks the padding after the last record.
			if (len == 0)
				break;
			switch (advertisedData[i++]) {
			case 0x02: // Partial list of 16-bit UUIDs
			case 0x03:
				// Complete list of 16-bit UUIDs
				while (len > 1 && i + 1 < advertisedData.length) {
					int uuid16 = advertisedData[i++] & 0xFF;
					uuid16 |= ((advertisedData[i++] & 0xFF) << 8);
					len -= 2;
					// Pads to eight hex digits, e.g. 0x180f becomes
					// "0000180f-0000-1000-8000-00805f9b34fb".
					String UUIDFound = String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16);
					if (UUIDStr.equals(UUIDFound)) {
						return true;
					}
				}
				break;
			case 0x06:// Partial list of 128-bit UUIDs
			case 0x07:
				// Complete list of 128-bit UUIDs
				while (len >= 16) {
					try {
						// Wrap the advertised bits and order them.
						ByteBuffer buffer = ByteBuffer.wrap(advertisedData, i,
								16).order(ByteOrder.LITTLE_ENDIAN);
						// Bytes are little-endian, so the first long read is the low half.
						long leastSignificantBit = buffer.getLong();
						long mostSignificantBit = buffer.getLong();
						boolean found = UUIDStr.equals((new UUID(
								mostSignificantBit, leastSignificantBit))
								.toString());
						if (found) {
							return true;
						}
					} catch (IndexOutOfBoundsException e) {
						// Skip entries that run past the end of the data.
					} finally {
						// Move the offset to read the next uuid.
						i += 16;
						len -= 16;
					}
				}
				break;
			default:
				// len - 1 because the type byte was already consumed.
				i += len - 1;
				break;
			}
		}
		return false;
	}

}
