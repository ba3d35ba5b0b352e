/*
 * Serializable record for one lock, holding its name, address, password, auto-unlock flag, a
 * public battery level and a connection status from the nested enum, so a whole device can be
 * passed between components.
 */
package com.jalnera.demo;

import java.io.Serializable;

public class LockDevice implements Serializable{
    private String name;
    private String address;
    private String password;

	public boolean isAutoUnlock() {
		return autoUnlock;
	}

	public void setAutoUnlock(boolean autoUnlock) {
		this.autoUnlock = autoUnlock;
	}

	private boolean autoUnlock;
    public int batteryLevel;

    private LockDeviceStatus curtDeviceStatus;

    public LockDevice(String name, String address, String password, boolean autoUnlock) {
        this.name = name;
        this.address = address;
        this.password = password;
        this.autoUnlock = autoUnlock;
        // A new device always starts as StatusDisconnect, and batteryLevel stays -1 until some
        // caller assigns a reading.
        curtDeviceStatus = LockDeviceStatus.StatusDisconnect;
        batteryLevel = -1;
    }

    public String getDeviceName() {
        return name;
    }

    public void setDeviceName(String name) {
        this.name = name;
    }

    public String getDeviceAddress() {
        return address;
    }

    public void setDevicePassword(String password) {
        this.password = password;
    }

    public String getDevicePassword() {
        return password;
    }

    public void setDeviceStatus(LockDeviceStatus status) {
        curtDeviceStatus = status;
    }

    public LockDeviceStatus getDeviceStatus() {
        return curtDeviceStatus;
    }

    public enum LockDeviceStatus {StatusDisconnect, StatusConnected, StatusUnlocking, StatusUnlocked, StatusUnlockFailed, StatusUnkown, StatusConnecting}

	/**
	 * A fixed UID keeps previously serialized LockDevice objects readable after the class is
	 * recompiled, as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -881287116003329860L;
}
