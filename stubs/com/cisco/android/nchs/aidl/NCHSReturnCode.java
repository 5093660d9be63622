package com.cisco.android.nchs.aidl;

/* Stand-in for the VPN app's network component host (NCHS) contract, which StateManager uses. */
public enum NCHSReturnCode {
	RESULT_OPERATION_COMPLETED, RESULT_INVALID_ARGUMENT, RESULT_NOT_REGISTERED;

	/** The parcel an NCHS call answers with. */
	public static class Parcel {
		private final NCHSReturnCode code;

		public Parcel(NCHSReturnCode code) {
			this.code = code;
		}

		public NCHSReturnCode getCode() {
			return code;
		}
	}
}
