package com.cisco.android.nchs.aidl;

/* Stand-in for the VPN app's network component host (NCHS) contract, which StateManager uses. */
public enum NCHSState {
	IDLE, TRANSITION, ACTIVE, ATTENTION
}
