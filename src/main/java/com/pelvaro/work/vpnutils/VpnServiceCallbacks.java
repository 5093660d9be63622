/*
 * Events a VPN listener receives (session timeout, invalid cookie, established, error,
 * disconnected and restart demanded), each with int arguments.
 */
package com.pelvaro.work.vpnutils;

public interface VpnServiceCallbacks {
	
public void onVPNSessionTimeout(int status);
	
	public void onVPNInvalidCookie(int status);
	
	public void OnVPNEstablished(int status);
	
	public void OnVPNError(int status,        int printCount);
	
	public void OnVPNDisconnected(int status);
	
	public void onVPNRestartDemanded(int status);

}
