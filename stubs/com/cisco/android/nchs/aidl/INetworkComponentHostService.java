package com.cisco.android.nchs.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/* Stand-in for the VPN app's network component host (NCHS) contract, which StateManager uses. */
public interface INetworkComponentHostService extends IInterface {
	NCHSReturnCode.Parcel UpdateComponentState(String component, String text, NCHSStateParcel state) throws RemoteException;

	NCHSReturnCode.Parcel RegisterShutdownListener(String component, INCHSShutdownListener listener) throws RemoteException;

	NCHSReturnCode.Parcel UnregisterShutdownListener(String component, INCHSShutdownListener listener) throws RemoteException;

	/** The host in this process: keeps each component's state text and shutdown listener. */
	class Stub extends Binder implements INetworkComponentHostService {
		static final String DESCRIPTOR = "com.cisco.android.nchs.aidl.INetworkComponentHostService";
		public final Map<String, String> states = new HashMap<String, String>();
		public final Map<String, INCHSShutdownListener> listeners = new HashMap<String, INCHSShutdownListener>();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static INetworkComponentHostService asInterface(IBinder obj) {
			return obj == null ? null : (INetworkComponentHostService) obj.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		public synchronized NCHSReturnCode.Parcel UpdateComponentState(String component, String text, NCHSStateParcel state) {
			if (component == null || state == null)
				return new NCHSReturnCode.Parcel(NCHSReturnCode.RESULT_INVALID_ARGUMENT);
			states.put(component, state.getState() + ":" + text);
			return new NCHSReturnCode.Parcel(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
		}

		public synchronized NCHSReturnCode.Parcel RegisterShutdownListener(String component, INCHSShutdownListener listener) {
			listeners.put(component, listener);
			return new NCHSReturnCode.Parcel(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
		}

		public synchronized NCHSReturnCode.Parcel UnregisterShutdownListener(String component, INCHSShutdownListener listener) {
			return new NCHSReturnCode.Parcel(listeners.remove(component) != null
					? NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_NOT_REGISTERED);
		}
	}
}
