/*
 * Keeps saved lock devices in one SQLite table where each row is identified by a unique device
 * address. All the static methods go through one helper instance that initDB creates, so initDB
 * must run before any of them. Each method opens the database, does a single insert, update,
 * delete or query, and closes it again, so no connection is held between calls.
 */
package com.jalnera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnera.demo.LockDevice;
import com.jalnera.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DB extends SQLiteOpenHelper {
	private final static String tag = "DB";
	
	private static void debug(String log) {
		Utils.debug(tag, log);
	}
	
	// db setting
	private final static String DB_NAME = "lockdevice.db";
	private final static int DB_VERSION = 1;
	
	// table name
	private final static String DB_TABLE_NAME = "tbl_lockdevice";
	
	// columns
	private final static String COLUMN_ID = "id";
	private final static String COLUMN_NAME = "name";
	/**
	 * The address column is UNIQUE, so update and delete can use it to find a row, and SQLite
	 * rejects a second row with the same address.
	 */
	private final static String COLUMN_ADDRESS = "address";
	private final static String COLUMN_PASSWORD = "password";
	private final static String COLUMN_AUTOUNLOCK = "auto_unlock";
	
	
	// sql
	private final static String TABLE_CREATE = "create table " + DB_TABLE_NAME + " ( "
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_ADDRESS + " TEXT UNIQUE, "
				+ COLUMN_PASSWORD + " TEXT, "
				+ COLUMN_AUTOUNLOCK + " INTEGER DEFAULT 0 "
				+ ")";
	
	// singleton
	private static DB mDBInstance;
	public static void initDB(Context context) {
		mDBInstance = new DB(context);
	}
	
	
	/*
	 * save 1 lock device
	 */
	public static void saveLockDevice(LockDevice lockDevice) {
		// auto_unlock is not put here, so a new row takes the column default 0; in this class only
		// updateLockDevice writes that flag.
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, lockDevice.getDeviceName());
		cv.put(COLUMN_ADDRESS, lockDevice.getDeviceAddress());
		cv.put(COLUMN_PASSWORD, lockDevice.getDevicePassword());
		
		SQLiteDatabase db = mDBInstance.getWritableDatabase();
		// insert returns -1 instead of throwing when the address already exists, and that result
		// is ignored, so saving a known device leaves its row unchanged.
		db.insert(DB_TABLE_NAME, null, cv);
		db.close();
	}
	
	/*
	 * update lock device 
	 */
	public static void updateLockDevice(LockDevice lockDevice) {
		
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, lockDevice.getDeviceName());
		cv.put(COLUMN_ADDRESS, lockDevice.getDeviceAddress());
		cv.put(COLUMN_PASSWORD, lockDevice.getDevicePassword());
		cv.put(COLUMN_AUTOUNLOCK, lockDevice.isAutoUnlock() ? 1 : 0);
		
		SQLiteDatabase db = mDBInstance.getWritableDatabase();
		// The row is matched by address, so writing the address back in cv keeps the same value;
		// an address with no row changes nothing and adds nothing.
		db.update(DB_TABLE_NAME,
				cv,
				COLUMN_ADDRESS + "=?", 
				new String[] { lockDevice.getDeviceAddress() } );
		db.close();
	}
	
	
	/*
	 * delete device by address
	 */
	public static void deleteLockDevice(LockDevice lockDevice) {
		
		
		SQLiteDatabase db = mDBInstance.getWritableDatabase();
		db.delete(DB_TABLE_NAME, 
				COLUMN_ADDRESS + "=?", 
				new String[] { lockDevice.getDeviceAddress() });
		db.close();
	}
	
	
	/*
	 * get saved lock devices
	 */
	public static List<LockDevice> getAllLockDevices() {
		
		List<LockDevice> lockDevices = new ArrayList<LockDevice>();
		SQLiteDatabase db = mDBInstance.getReadableDatabase();
		Cursor cursor = db.query(DB_TABLE_NAME, null, null, null, null, null, null);
		// Any nonzero stored auto_unlock becomes true; an empty table gives an empty list.
		while(cursor.moveToNext()) {
			String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
			String address = cursor.getString(cursor.getColumnIndex(COLUMN_ADDRESS));
			String password = cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD));
			int autoUnlock = cursor.getInt(cursor.getColumnIndex(COLUMN_AUTOUNLOCK));
			LockDevice lockDevice = new LockDevice(name, address, password, autoUnlock != 0);
			lockDevices.add(lockDevice);
		}
		
		cursor.close();
		db.close();
		return lockDevices;
		
	}
	
	/*
	 * get max ID
	 */
	public static int getMaxID() {
		int id = 0;
		SQLiteDatabase db = mDBInstance.getReadableDatabase();
		// Sorting ids in descending order puts the largest first, e.g. ids 1, 2 and 5 give 5; an
		// empty table leaves id at 0.
		Cursor cursor = db.query(DB_TABLE_NAME,
				new String[] { COLUMN_ID },
				null,
				null,
				null,
				null,
				COLUMN_ID + " desc");
		if (cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
		}
		cursor.close();
		db.close();
		
		return id;
	}
	
	private DB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file does not exist yet, on the first
		// getWritableDatabase or getReadableDatabase.
		debug(TABLE_CREATE);
		db.execSQL(TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
	}

}
