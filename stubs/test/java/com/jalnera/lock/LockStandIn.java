/*
 * Stand-in for the E-PAD lock device, which does not exist here. Through Robolectric's Bluetooth
 * shadows it advertises the lock service to the app's LE scans, serves the lock's GATT service when
 * the app connects, and answers each write as the lock does, from
 * what was written: its code, its administrator and whether this connection has logged in.
 */
package com.jalnera.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class LockStandIn {

	public static final String ADDRESS = "E0:7D:EA:00:00:01";
	private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID UNLOCK = characteristic(2);
	private static final UUID REGISTER = characteristic(3);
	private static final UUID LOGIN = characteristic(4);
	private static final UUID MODIFY_PASSWORD = characteristic(5);
	private static final UUID BATTERY = characteristic(8);
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public volatile String code = "000000";
	public volatile String adminName;
	public volatile String adminPassword;
	public volatile int battery = 85;
	private volatile boolean loggedIn;

	public final BluetoothDevice device;
	private final BluetoothAdapter adapter;
	private final BluetoothManager manager;
	private final Timer air = new Timer("lock", true);

	public LockStandIn(Context context) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setGattConnectionInterceptor(this::onConnect);
	}

	private static UUID characteristic(int n) {
		return UUID.fromString(String.format("6e40000%d-b5a3-f393-e0a9-e50e24dcca9e", n));
	}

	/** One advertisement, seen by every running LE scan. */
	public void advertise() {
		ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
		record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
		record.put((byte) 17).put((byte) 0x07);
		record.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, record.array());
		}
	}

	private void onConnect(BluetoothGatt gatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		for (UUID uuid : new UUID[] {UNLOCK, REGISTER, LOGIN, MODIFY_PASSWORD, BATTERY}) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(c);
			shadowGatt.allowCharacteristicNotification(c);
		}
		shadowGatt.addDiscoverableService(service);
		shadowGatt.setGattCallback(new Answering(shadowGatt.getGattCallback()));
		loggedIn = false;
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
		shadowGatt.notifyConnection(ADDRESS);
	}

	/** The reply to bytes written on a characteristic, or null where the lock stays silent. */
	private byte[] answer(UUID uuid, byte[] written) {
		if (uuid.equals(UNLOCK)) {
			return reply(new String(written).equals(code) ? 0x55 : 0x11);
		} else if (uuid.equals(REGISTER)) {
			if (adminName != null) {
				return reply(0x12);
			}
			adminPassword = field(written, 10);
			adminName = field(written, 0);
			return reply(0x55);
		} else if (uuid.equals(LOGIN)) {
			if (ByteBuffer.wrap(written).equals(ByteBuffer.allocate(written.length))) {
				return null;
			}
			if (!field(written, 0).equals(adminName)) {
				return reply(0x12);
			}
			if (!field(written, 10).equals(adminPassword)) {
				return reply(0x13);
			}
			loggedIn = true;
			return reply(0x55);
		} else if (uuid.equals(MODIFY_PASSWORD)) {
			if (!loggedIn) {
				return reply(0x12);
			}
			code = new String(written);
			return reply(0x55);
		} else if (uuid.equals(BATTERY)) {
			return reply(battery);
		}
		return null;
	}

	private static byte[] reply(int b) {
		return new byte[] {(byte) b};
	}

	// Name or password of a login or register frame: up to 9 bytes, their length in the 10th.
	private static String field(byte[] frame, int offset) {
		return new String(frame, offset, frame[offset + 9]);
	}

	private void later(BluetoothGatt gatt, Runnable event) {
		air.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!shadowOf(gatt).isClosed()) {
					event.run();
				}
			}
		}, 100);
	}

	/** Passes each event on to the app's callback, then notifies the lock's reply to a write. */
	private class Answering extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Answering(BluetoothGattCallback app) {
			this.app = app;
		}

		// A link dropped is reported a little later, and not at all once the app has closed the gatt,
		// as Android does.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState != BluetoothProfile.STATE_DISCONNECTED) {
				app.onConnectionStateChange(gatt, status, newState);
				return;
			}
			loggedIn = false;
			later(gatt, () -> app.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			app.onDescriptorWrite(gatt, descriptor, status);
		}

		// The reply is notified a little later, as over the air.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] written = c.getValue();
			app.onCharacteristicWrite(gatt, c, status);
			byte[] reply = answer(c.getUuid(), written);
			if (reply != null) {
				later(gatt, () -> {
					c.setValue(reply);
					app.onCharacteristicChanged(gatt, c);
				});
			}
		}
	}
}
