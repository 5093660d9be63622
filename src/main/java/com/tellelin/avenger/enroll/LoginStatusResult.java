/*
 * Holds the three flags parsed from a login-check reply, each false until it is set.
 */
package com.tellelin.avenger.enroll;

public class LoginStatusResult {
	
	private boolean authorized = false;
	
	private boolean sharedDevice = false;
	
	private boolean aw = false;
	
	public LoginStatusResult() {
		
	}
	
	public boolean isAuthorized() {
		return authorized;
	}
	public void setAuthorized(boolean authorized) {
		this.authorized = authorized;
	}
	public boolean isSharedDevice() {
		return sharedDevice;
	}
	public void setSharedDevice(boolean sharedDevice) {
		this.sharedDevice = sharedDevice;
	}
	/**
	 * Protected, so outside the package only subclasses can set it. The parser sets it from the
	 * same package.
	 */
	protected void setAWEnabled(boolean aw) {
		this.aw = aw;
	}
	public boolean isAWEnabled() {
		return aw;
	}
	
}
