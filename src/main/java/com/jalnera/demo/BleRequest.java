/*
 * Carries one queued lock operation: a type fixed at construction, plus the target address and the
 * names and passwords that type calls for, each set on its own and null until set.
 */
package com.jalnera.demo;

/**
 * One request for GattOperator's queue: its type, the lock's address and the values it writes.
 */
public class BleRequest {

	public enum RequestType {
		TypeConnect, TypeDisconnect, TypeReset, TypeUnlock, TypeLogin, TypeModifyPassword,
		TypeRegisterAdministrator, TypeLongLife, TypeTerminateLoop, TypeAddUnlockNotification, TypeBattery
	}

	/**
	 * Only the constructor sets the type, so a request never changes kind; the address and text
	 * fields stay mutable, and a request can be changed and queued again.
	 */
	private RequestType type;
	private String deviceAddress;
	/**
	 * The tests fill the login fields for TypeLogin and the admin fields for
	 * TypeRegisterAdministrator, always along with the address.
	 */
	private String loginName;
	private String loginPassword;
	private String adminName;
	private String adminPassword;
	private String newPassword;

	public BleRequest(RequestType type) {
		this.type = type;
	}

	public RequestType getType() {
		return type;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
