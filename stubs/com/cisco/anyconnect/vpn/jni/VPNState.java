package com.cisco.anyconnect.vpn.jni;

/** Stand-in for the VPN app's native agent states. */
public enum VPNState {
	DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, RECONNECTING
}
