package com.cisco.anyconnect.vpn.android.service;

import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the VPN app's listener of its state (a binder interface of the VPN app). */
public interface IInfoListener extends IInterface {
	void StateCB(StateInfo info) throws RemoteException;

	void ConnectInProgressCB(ConnectProgressState state) throws RemoteException;
}
