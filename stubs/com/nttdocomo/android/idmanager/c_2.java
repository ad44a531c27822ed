package com.nttdocomo.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the ID-manager app's custom service binder interface, with the member names its
 * callers use.
 */
public interface c_2 extends IInterface {

    String DESCRIPTOR = "com.nttdocomo.android.idmanager.c_2";

    /** Registers the package and its event receivers with the ID manager. */
    int x(int requestId, String packageName, String receiver1, String receiver2, String receiver3, String receiver4, com.nttdocomo.android.idmanager.a_2 callback) throws RemoteException;

    /** Local stub: the service runs in the caller's process. */
    abstract class a_2 extends Binder implements c_2 {

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static c_2 g(IBinder binder) {
            return binder == null ? null : (c_2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
