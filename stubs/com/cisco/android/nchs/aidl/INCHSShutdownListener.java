package com.cisco.android.nchs.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/* Stand-in for the VPN app's network component host (NCHS) contract, which StateManager uses. */
public interface INCHSShutdownListener extends IInterface {
	void NCHSShutdownCB(String msg) throws RemoteException;

	abstract class Stub extends Binder implements INCHSShutdownListener {
		public IBinder asBinder() {
			return this;
		}
	}
}
