/*
 * Holds shared string and number values: intent action names and an extra key, lock name and
 * password settings, and the Bluetooth service and characteristic UUIDs.
 */
package com.jalnera.utils;

public class Constants {
	/**
	 * Each action string is distinct and shares one prefix; as static final String literals they
	 * are copied into callers when compiled, so changing a value needs those callers rebuilt too.
	 */
	public final static String ACTION_GATT_CONNECTED = "com.nathlock.demo.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.nathlock.demo.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nathlock.demo.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DEVICE_CONNECTING = "com.nathlock.demo.ACTION_DEVICE_CONNECTING";
	public final static String ACTION_DEVICE_FOUND = "com.nathlock.demo.ACTION_DEVICE_FOUND";
	public final static String ACTION_DEVICE_UNLOCKING = "com.nathlock.demo.ACTION_DEVICE_UNLOCKING";
	public final static String ACTION_DEVICE_UNLOCK_FAILED = "com.nathlock.demo.ACTION_DEVICE_UNLOCK_FAILED";
	public final static String ACTION_DEVICE_UNLOCK_SUCCESS = "com.nathlock.demo.ACTION_DEVICE_UNLOCK_SUCCESS";
	public final static String ACTION_DEVICE_TEST_SUCCESS = "com.nathlock.demo.ACTION_DEVICE_TEST_SUCCESS";
	public final static String ACTION_DEVICE_TEST_FAILED = "com.nathlock.demo.ACTION_DEVICE_TEST_FAILED";
	public final static String ACTION_DEVICE_LOGIN_SUCCESS = "com.nathlock.demo.ACTION_DEVICE_LOGIN_SUCCESS";
	public final static String ACTION_DEVICE_LOGIN_FAILED = "com.nathlock.demo.ACTION_DEVICE_LOGIN_FAILED";
	public final static String ACTION_DEVICE_LOGIN_NAME_ERROR = "com.nathlock.demo.ACTION_DEVICE_LOGIN_NAME_ERROR";
	public final static String ACTION_DEVICE_LOGIN_PASSWORD_ERROR = "com.nathlock.demo.ACTION_DEVICE_LOGIN_PASSWORD_ERROR";
	public final static String ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS = "com.nathlock.demo.ACTION_DEVICE_MODIFY_PASSWORD_SUCCESS";
	public final static String ACTION_DEVICE_MODIFY_PASSWORD_FAILED = "com.nathlock.demo.ACTION_DEVICE_MODIFY_PASSWORD_FAILED";
	public final static String ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN = "com.nathlock.demo.ACTION_DEVICE_MODIFY_PASSWORD_NOT_LOGIN";
	public final static String ACTION_DEVICE_REGISTER_SUCCESS = "com.nathlock.demo.ACTION_DEVICE_REGISTER_SUCCESS";
	public final static String ACTION_DEVICE_REGISTER_FAILED = "com.nathlock.demo.ACTION_DEVICE_REGISTER_FAILED";
	public final static String ACTION_DEVICE_REGISTER_OCCUPIED = "com.nathlock.demo.ACTION_DEVICE_REGISTER_OCCUPIED";
	public final static String ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3 = "com.nathlock.demo.ACTION_DEVICE_FOUND_IN_BACKGROUN_ANDROID_4_3";
	public final static String ACTION_UPDATE_LISTVIEW = "com.nathlock.demo.ACTION_UPDATE_LISTVIEW";
	public final static String ACTION_DEVICE_BATTERY_SUCCESS = "com.nathlock.demo.ACTION_DEVICE_BATTERY_SUCCESS";
	public final static String ACTION_DATA_AVAILABLE = "com.nathlock.demo.ACTION_DATA_AVAILABLE";
	/**
	 * Key, not an action, though it uses the same prefix.
	 */
	public final static String EXTRA_DATA = "com.nathlock.demo.EXTRA_DATA";
	/**
	 * Standard 16-bit Client Characteristic Configuration descriptor UUID written in the full
	 * Bluetooth base UUID form, lowercase.
	 */
	public final static String DESC_CCC = "00002902-0000-1000-8000-00805f9b34fb";
	
	/**
	 * From here the fields are not final, so they can be changed while the app runs and are read
	 * at use rather than copied into callers.
	 */
	public static String LockNamePrefix = "E-PAD";
	public static int PasswordLength = 6;	
	public static int SplashTime = 1000;
	public static boolean DeviceTestModeEnabled = false;
	/**
	 * Lowercase, the form that java.util.UUID.toString produces, so it can be matched by string
	 * equality against a parsed UUID.
	 */
	public static String SERVICE_BLE_LOCK = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";	
	/**
	 * The characteristics share the service UUID's 128-bit base and differ only in the last digits
	 * of the first group; they are written in uppercase, unlike the service.
	 */
	public static String LOCK_CHARACTERISTIC_UNLOCK = "6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
	public static String LOCK_CHARACTERISTIC_REGISTER = "6E400003-B5A3-F393-E0A9-E50E24DCCA9E";
	public static String LOCK_CHARACTERISTIC_LOGIN = "6E400004-B5A3-F393-E0A9-E50E24DCCA9E";
	public static String LOCK_CHARACTERISTIC_MODIFY_PASSWORD = "6E400005-B5A3-F393-E0A9-E50E24DCCA9E";
	public static String LOCK_CHARACTERISTIC_BATTERY = "6E400008-B5A3-F393-E0A9-E50E24DCCA9E";
}
