package com.nttdocomo.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the ID-manager app's service binder interface, with the member names its callers
 * use. Each request returns -1 when it cannot be sent and answers later through the callback.
 */
public interface b_2 extends IInterface {

    String DESCRIPTOR = "com.nttdocomo.android.idmanager.b_2";

    /** Checks whether the service is available to the given package. */
    int I(int requestId, String packageName, com.nttdocomo.android.idmanager.a_2 callback) throws RemoteException;

    /** Asks for a one-time password. */
    int m(int requestId, String appId, String packageName, int type, String option, com.nttdocomo.android.idmanager.a_2 callback) throws RemoteException;

    /** Asks the ID manager to update itself to the given protocol version. */
    void q(String protocolVersion, String reason) throws RemoteException;

    /** Local stub: the service runs in the caller's process. */
    abstract class a_2 extends Binder implements b_2 {

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static b_2 g(IBinder binder) {
            return binder == null ? null : (b_2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
