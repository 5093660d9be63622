package com.cisco.android.nchs.aidl;

/* Stand-in for the VPN app's network component host (NCHS) contract, which StateManager uses. */
public class NCHSStateParcel {
	private final NCHSState state;

	public NCHSStateParcel(NCHSState state) {
		this.state = state;
	}

	public NCHSState getState() {
		return state;
	}
}
