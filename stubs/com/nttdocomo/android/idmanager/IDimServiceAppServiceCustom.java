package com.nttdocomo.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the ID-manager app's custom service binder interface, with the member names its
 * callers use.
 */
public interface IDimServiceAppServiceCustom extends IInterface {

    String DESCRIPTOR = "com.nttdocomo.android.idmanager.IDimServiceAppServiceCustom";

    /** Registers the package and its event receivers with the ID manager. */
    int registService(int requestId, String packageName, String receiver1, String receiver2, String receiver3, String receiver4, IDimServiceAppCallbacks callback) throws RemoteException;

    /** Local stub: the service runs in the caller's process. */
    abstract class Stub extends Binder implements IDimServiceAppServiceCustom {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDimServiceAppServiceCustom asInterface(IBinder binder) {
            // A remote binder gives null here; AIDL code wraps it in a proxy.
            return binder == null ? null : (IDimServiceAppServiceCustom) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
