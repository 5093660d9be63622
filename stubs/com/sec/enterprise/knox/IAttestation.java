// Stand-in for the Samsung Knox SDK (device firmware): IAttestation.
// Plain stand-in: it keeps what is set and answers from it.
// The attestation service's AIDL contract (the service itself is not on the stand-in device).
package com.sec.enterprise.knox;

import android.os.IBinder;
import android.os.RemoteException;

public interface IAttestation extends android.os.IInterface {
    void startAttestation_nonce(String nonce) throws RemoteException;
    abstract class Stub extends android.os.Binder implements IAttestation {
        static final String DESCRIPTOR = "com.sec.enterprise.knox.IAttestation";
        public Stub() { attachInterface(this, DESCRIPTOR); }
        public IBinder asBinder() { return this; }
        public static IAttestation asInterface(IBinder binder) { return binder == null ? null : (IAttestation) binder.queryLocalInterface(DESCRIPTOR); }
    }
}
