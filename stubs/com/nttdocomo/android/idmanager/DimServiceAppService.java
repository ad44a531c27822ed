package com.nttdocomo.android.idmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ID-manager app's service, the component the app binds by class name (the
 * custom binding by the action "DimServiceAppServiceCustom"). It answers from its own state: a
 * check gives a package it has not registered the answer that asks for registration (-10), a
 * registered one "available" (1), each with the protocol version set in {@link #protocolVersion};
 * a registration records the package with its event receiver; an account change goes to the
 * receiver of each registered package.
 */
public class DimServiceAppService extends Service {

    /** The ID manager's account changed. */
    public static final String ACTION_ACCOUNT_CHANGED = "com.nttdocomo.android.idmanager.action.ACCOUNT_CHANGED";

    /** The protocol version the check answers with. */
    public String protocolVersion = "1.4";

    private final Map<String, String> receivers = new HashMap<>();

    private final IDimServiceAppService.Stub service = new IDimServiceAppService.Stub() {
        @Override
        public int checkService(int requestId, String packageName, IDimServiceAppCallbacks callback) throws RemoteException {
            callback.onCompleteCheckService(requestId, receivers.containsKey(packageName) ? 1 : -10, null, protocolVersion);
            return 0;
        }

        @Override
        public int getOneTimePassword(int requestId, String appId, String packageName, int type, String option, IDimServiceAppCallbacks callback) throws RemoteException {
            boolean registered = receivers.containsKey(packageName);
            callback.onCompleteGetAuthToken(requestId, registered ? 0 : -10, appId,
                    registered ? UUID.randomUUID().toString() : null, protocolVersion);
            return 0;
        }

        @Override
        public void requestUpdate(String protocolVersion, String packageName) {
        }
    };

    private final IDimServiceAppServiceCustom.Stub customService = new IDimServiceAppServiceCustom.Stub() {
        @Override
        public int registService(int requestId, String packageName, String receiver1, String receiver2, String receiver3, String receiver4, IDimServiceAppCallbacks callback) throws RemoteException {
            receivers.put(packageName, receiver1);
            callback.onCompleteRegistService(requestId, 0);
            return 0;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return "DimServiceAppServiceCustom".equals(intent.getAction()) ? customService : service;
    }

    /** Sends the account-change event to the receiver of each registered package. */
    public void changeAccount(Context context) {
        for (Map.Entry<String, String> receiver : receivers.entrySet()) {
            context.sendBroadcast(new Intent(ACTION_ACCOUNT_CHANGED).setClassName(receiver.getKey(), receiver.getValue()));
        }
    }
}
