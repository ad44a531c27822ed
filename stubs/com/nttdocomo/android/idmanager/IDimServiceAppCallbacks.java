package com.nttdocomo.android.idmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the ID-manager app's callback binder interface, with the member names its
 * callers use. The ID manager answers each request through one of these callbacks.
 */
public interface IDimServiceAppCallbacks extends IInterface {

    void onCompleteCheckService(int requestId, int result, String appId, String protocolVersion) throws RemoteException;

    void onCompleteGetOneTimePassword(int requestId, int result, String appId, String authToken, String protocolVersion) throws RemoteException;

    void onCompleteGetAuthToken(int requestId, int result, String appId, String authToken, String protocolVersion) throws RemoteException;

    void onCompleteRegistService(int requestId, int result) throws RemoteException;

    void onCompleteGetIdStatus(int requestId, int result, String appId, boolean firstStatus, boolean secondStatus, boolean thirdStatus) throws RemoteException;

    /** Local stub: the callbacks run in the caller's process. */
    abstract class Stub extends Binder implements IDimServiceAppCallbacks {
        /**
         * Unlike AIDL-generated stubs, no descriptor is attached, so queryLocalInterface finds
         * nothing.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
