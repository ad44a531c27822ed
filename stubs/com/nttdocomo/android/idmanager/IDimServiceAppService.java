package com.nttdocomo.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the ID-manager app's service binder interface, with the member names its callers
 * use. Each request returns -1 when it cannot be sent and answers later through the callback.
 */
public interface IDimServiceAppService extends IInterface {

    String DESCRIPTOR = "com.nttdocomo.android.idmanager.IDimServiceAppService";

    /** Checks whether the service is available to the given package. */
    int checkService(int requestId, String packageName, IDimServiceAppCallbacks callback) throws RemoteException;

    /** Asks for a one-time password. */
    int getOneTimePassword(int requestId, String appId, String packageName, int type, String option, IDimServiceAppCallbacks callback) throws RemoteException;

    /** Asks the ID manager to update itself to the given protocol version. */
    void requestUpdate(String protocolVersion, String packageName) throws RemoteException;

    /** Local stub: the service runs in the caller's process. */
    abstract class Stub extends Binder implements IDimServiceAppService {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDimServiceAppService asInterface(IBinder binder) {
            // A remote binder gives null here; generated AIDL code wraps it in a proxy.
            return binder == null ? null : (IDimServiceAppService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
