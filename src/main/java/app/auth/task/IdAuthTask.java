/*
 * Gets a one-time auth token from a remote Id component over two bound AIDL services, working
 * through blocking handoffs on a background thread. doInBackground first calls isServiceAvailable,
 * which binds, sends checkService, waits for the callback, checks the protocol version and, if
 * needed, registers the app through the custom service. It then calls fetchOneTimePassword, which
 * sends the token request and waits again. Results travel from binder callbacks to the waiting
 * thread through resultQueue, and bind completion travels through bindQueue. Each failure reports
 * a numeric error code and ends with a null result.
 */
package app.auth.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.nttdocomo.android.idmanager.IDimServiceAppCallbacks;
import com.nttdocomo.android.idmanager.IDimServiceAppService;
import com.nttdocomo.android.idmanager.IDimServiceAppServiceCustom;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

class IdAuthTask extends BaseAuthTask {

    /**
     * Capacity one: each sent request produces one callback that puts its result here, and the
     * worker takes it. Because the capacity is one, a second put blocks until the earlier result
     * has been taken.
     */
    private BlockingQueue<Integer> resultQueue = new ArrayBlockingQueue<Integer>(1);
    /**
     * Signal queue shared by both ServiceConnections. onServiceConnected puts a token here, and
     * the bind methods wait up to 30 s to poll it.
     */
    private BlockingQueue<Object> bindQueue = new ArrayBlockingQueue<Object>(1);
    /**
     * Written on the callback thread before the result is put in resultQueue, so the worker sees
     * the new value once its take returns.
     */
    private String authToken;
    /**
     * Set by onCompleteCheckService before that callback puts its result, and read by
     * isServiceAvailable after the take.
     */
    private String protocolVersion;

    protected IdAuthTask(Context context, String clientId, int sdkVersion, int launchMode) {
        super(context, clientId, sdkVersion, launchMode);
    }

    /**
     * Returns the token on success. It returns null for an empty or null clientId, a cancel, an
     * unavailable service or a failed fetch. A RemoteException reports 9031 and an interrupt
     * reports 9081.
     */
    @Override
    protected String doInBackground(Void... params) {
        Logger.log("called");
        boolean isFetchTokenSuccess;
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        // Progress rises through 0, 10, 15 (registration only), 20 and 30 as the steps complete.
        publishProgress(0);

        try {
            if (!isServiceAvailable()) return null;

            // Try to fetch One-Time Password from Id component
            isFetchTokenSuccess = fetchOneTimePassword();
        } catch (RemoteException e) {
            reportError(9031);
            handleError(e);
            return null;
        } catch (InterruptedException e) {
            reportError(9081);
            handleError(e);
            return null;
        }
        if (!isFetchTokenSuccess) return null;

        // Unbinding again is harmless because unbindServices ignores the IllegalArgumentException
        // raised for a connection that is not bound.
        unbindServices();

        return authToken;
    }

    /*
     * Check if 'Id Manager' exists and is ready to provide a service to us
     */
    boolean isServiceAvailable()throws RemoteException, InterruptedException {
        // Returns true when the check result is 1. It also returns true when the result is -10 and
        // the registration that follows succeeds. A request that cannot be sent, an unsupported
        // version or any other result reports a code and returns false.
        Logger.log("called");
        int result;
        try {
            // Null when the bind failed; the bind has already reported its error code.
            dimService = bindDimService();
            if (dimService == null) {
                return false;
            }
            // A return of -1 means the request could not be sent. Otherwise the real result
            // arrives later through onCompleteCheckService.
            result = dimService.checkService(0, packageName, authCallback);
        } finally {
            // Runs even when checkService throws, so the binding is released before waiting on the
            // queue and before the exception reaches doInBackground.
            unbindServices();
        }

        if (result == -1) {
            //Failed to send request
            reportError(9051);
            return false;
        }
        // Blocks with no timeout until the callback puts its result.
        result = resultQueue.take();
        if (isCancelled()) {
            return false;
        }
        publishProgress(10);

        // Check the protocol version
        if (!isProtocolSupported(protocolVersion)) {
            return false;
        }

        // The switch is reached only once the version is accepted. For example, a result of -7
        // with version "0.9" reports 9013, not 9053.
        switch(result) {
            case 1:
                Logger.log("result: RESULT_SERVICE_AVAILABLE");
                return true;
            case -12:
                Logger.log("result: RESULT_NO_AVAILABLE_ID");
                reportError(9052);
                return false;
            // The app is not registered yet, so registerService runs. If it succeeds, the break
            // reaches the final return true.
            case -10:
                Logger.log("result: RESULT_NOT_REGISTERED_SERVICE");
                if (isCancelled()) {
                    return false;
                }
                publishProgress(15);
                if (!registerService()) {
                    return false;
                }
                break;
            case -7:
                Logger.log("result: RESULT_NOT_AVAILABLE");
                reportError(9053);
                return false;
            case -6:
                Logger.log("result: RESULT_INCOMPATIBLE_ENVIRONMENT");
                reportError(9054);
                return false;
            case -1:
                Logger.log("result: RESULT_INTERNAL_ERROR");
                reportError(9055);
                return false;
            // Any code not listed reports the same 9055 as -1.
            default:
                Logger.log("result: REQUEST_INTERNAL_ERROR");
                reportError(9055);
                return false;
        }
        return true;
    }

    /*
     * Register an app to Id Manager
     */
    private boolean registerService()
            throws RemoteException, InterruptedException {
        // Sends registService on the custom binding and waits on resultQueue for
        // onCompleteRegistService. Results 0 and 2 count as success. Listed negative results are
        // stored in errorCode and reported at the end, and any other result reports 9066.
        Logger.log("called");
        int errorCode;
        // The same receiver class name is passed for all four receiver arguments of registService.
        int ret;
        try {
            // Null means the bind was refused or timed out, and bindDimServiceCustom has already
            // reported 9053.
            dimServiceCustom = bindDimServiceCustom();// Register service request
            if (dimServiceCustom == null) {
                return false;
            }
            ret = dimServiceCustom
                    .registService(
                            0,
                            packageName,
                            "com.nttdocomo.android.openidsdk.auth.DocomoIdEventReceiver",
                            "com.nttdocomo.android.openidsdk.auth.DocomoIdEventReceiver",
                            "com.nttdocomo.android.openidsdk.auth.DocomoIdEventReceiver",
                            "com.nttdocomo.android.openidsdk.auth.DocomoIdEventReceiver",
                            authCallback);
        } finally {
            unbindServices();
        }

        Logger.log("Register service request result : "
                + String.valueOf(ret));
        // The request was never sent, so no callback will come and the method does not wait on the
        // queue.
        if (ret == -1) {
            //Failed to send request
            errorCode = 9061;
        } else {
            // wait until corresponding AuthCallback method is called
            ret = resultQueue.take();
            if (isCancelled()) {
                return false;
            }

            publishProgress(20);

            Logger.log("Register service result : " + String.valueOf(ret));

            // For example, -8 sets 9062, which is then reported by the reportError call after the
            // if block.
            switch (ret) {
                case 0:
                    return true;
                case 2:
                    return true;
                case -8:
                    errorCode = 9062;
                    break;
                case -9:
                    errorCode = 9063;
                    break;
                case -3:
                    errorCode = 9064;
                    break;
                case -2:
                    errorCode = 9065;
                    break;
                // Reports at once and returns, because errorCode has no value on this path.
                default:
                    reportError(9066);
                    return false;
            }
        }

        reportError(errorCode);
        return false;
    }


    /*
     * Check the protocol version
     */
    boolean isProtocolSupported(String protocolVersion) {
        // Parses "major.minor" from the service. With sdkVersion 2: "1.1" reports 9013, "3.0"
        // reports 9012, "1.5" reports 9011 and requests an update, and "2.0" passes. With
        // sdkVersion 1, "1.5" passes. A part that is not a number reports 9032.
        Logger.log("ProtocolVersion : " + protocolVersion);
        // split takes a regular expression, so the dot is escaped to match a literal dot.
        String[] version = protocolVersion.split("\\.");
        try {
            if (Integer.parseInt(version[0]) < 1) {
                // Invalid Protocol Version
                reportError(9013);
                return false;
            } else if (Integer.parseInt(version[0]) == 1
                    && Integer.parseInt(version[1]) < 2) {
                // Invalid Protocol Version
                reportError(9013);
                return false;
            } else if (Integer.parseInt(version[0]) > sdkVersion) {
                // App version is lower than Id Component version
                Logger.log("App version older than IdManager(ver:"
                        + String.valueOf(sdkVersion) + ")");
                reportError(9012);
                return false;
            } else if (Integer.parseInt(version[0]) < sdkVersion) {
                // Id Component version is lower than App version
                Logger.log("IdManager version older than App(ver:"
                        + String.valueOf(sdkVersion) + ")");
                reportError(9011);
                IdManagerLauncher launcher = new IdManagerLauncher(context);
                try {
                    // A RemoteException here is only printed, and the method still returns false
                    // after requesting the update.
                    launcher.requestUpdate(sdkVersion, launchParams, packageName);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return false;
            }
        } catch (NumberFormatException e) {
            reportError(9032);
            handleError(e);
            return false;
        }

        return true;
    }

    /*
     * Fetch One Time Password from Id Manager
     */
    boolean fetchOneTimePassword()
            throws RemoteException, InterruptedException {
        // Binds, sends getOneTimePassword, then waits on resultQueue for the callback result. A
        // result of 0 returns true with authToken already set by the callback. Listed negative
        // results map to codes 9072 to 9079, and any other result reports 9070.
        int errorCode;
        int ret;
        try {
            dimService = bindDimService();
            if (dimService == null) {
                return false;
            }
            // The callback result is read from resultQueue, and the token arrives in authToken
            // through onCompleteGetOneTimePassword or onCompleteGetAuthToken.
            ret = dimService.getOneTimePassword(0, null, packageName,
                    2, null, authCallback);
        } finally {
            unbindServices();
        }

        Logger.log("getOneTimePassword request result:"
                + String.valueOf(ret));
        // The request was never sent, so the method does not wait for a callback.
        if (ret == -1) {
            //Failed to send request
            reportError(9071);
            return false;
        }
        ret = resultQueue.take();

        if (isCancelled()) {
            Logger.log("return false");
            return false;
        }

        publishProgress(30);

        // For example, -14 sets 9077 and -2 sets 9079. Both are reported after the switch.
        switch (ret) {
            case 0:
                return true;
            case -10:
                errorCode = 9072;
                break;
            case -11:
                errorCode = 9073;
                break;
            case -12:
                errorCode = 9074;
                break;
            case -5:
                errorCode = 9075;
                break;
            case -4:
                errorCode = 9076;
                break;
            case -14:
                errorCode = 9077;
                break;
            case -3:
                errorCode = 9078;
                break;
            case -2:
                errorCode = 9079;
                break;
            default:
                reportError(9070);
                return false;
        }


        reportError(errorCode);
        return false;
    }

    /*
     * Callback process from Id Manager
     */
    IDimServiceAppCallbacks authCallback = new IDimServiceAppCallbacks.Stub() {

        // Remote calls reach these methods on a binder thread, not on the worker thread that is
        // blocked in take. Each of the four handlers below puts one result into resultQueue.
        @Override
        public void onCompleteCheckService(int request_id, int result,
                String app_id, String protocol_version) throws RemoteException {
            Logger.log("result=" + String.valueOf(result));
            // Stored before the put, so isProtocolSupported reads this callback's version after
            // the take.
            protocolVersion = protocol_version;
            try {
                resultQueue.put(result);
            } catch (InterruptedException e) {
                reportError(9081);
                handleError(e);
            }
        }

        @Override
        public void onCompleteGetOneTimePassword(int request_id, int result,
                String app_id, String auth_token, String protocol_version) {
            Logger.log("called.");
            Logger.log("Result:" + String.valueOf(result));
            // Stored before the put even when the result is an error, and doInBackground returns
            // it only after a result of 0.
            authToken = auth_token;
            try {
                resultQueue.put(result);
            } catch (InterruptedException e) {
                reportError(9081);
                handleError(e);
            }

        }

        @Override
        public void onCompleteGetAuthToken(int request_id, int result,
                String app_id, String auth_token, String protocol_version)
                throws RemoteException {
            Logger.log("called.");
            Logger.log("Result:" + String.valueOf(result));
            authToken = auth_token;
            try {
                resultQueue.put(result);
            } catch (InterruptedException e) {
                reportError(9081);
                handleError(e);
            }
        }

        @Override
        public void onCompleteRegistService(int request_id, int result)
                throws RemoteException {
            Logger.log("called.");
            try {
                resultQueue.put(result);
            } catch (InterruptedException e) {
                reportError(9081);
                handleError(e);
            }
        }

        @Override
        public void onCompleteGetIdStatus(int request_id, int result, String app_id,
                boolean firstStatus, boolean secondStatus, boolean thirdStatus)
                throws RemoteException {
        }

    };

    /*
     * Bind DimService
     */
    protected IDimServiceAppService dimService;
    protected IDimServiceAppServiceCustom dimServiceCustom;
    /**
     * onServiceConnected stores the stub and then signals bindQueue. bindDimService waits for that
     * signal and then returns dimService.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.log("called.");
            // Assigned before the signal is put, so the waiting bind method reads the connected
            // stub.
            dimService = IDimServiceAppService.Stub.asInterface(service);
            try {
                bindQueue.put(new Object());
            } catch (InterruptedException e) {
                reportError(9081);
                handleError(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dimService = null;
        }
    };
    /**
     * Same handoff as serviceConnection, but it stores the custom interface used by
     * registerService.
     */
    protected ServiceConnection customServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.log("called.");
            dimServiceCustom = IDimServiceAppServiceCustom.Stub
                    .asInterface(service);
            try {
                bindQueue.put(new Object());
            } catch (InterruptedException e) {
                reportError(9081);
                handleError(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dimServiceCustom = null;
        }
    };

    /*
     * Bind to Id Manager service to get a service stub
     */
    protected IDimServiceAppService bindDimService() {
        // Binds by explicit component name and returns the stub that serviceConnection stored. It
        // returns null after reporting 9053 or 9081.
        Logger.log("called.");
        Intent intent = new Intent();
        intent.setClassName("com.nttdocomo.android.idmanager",
                "com.nttdocomo.android.idmanager.DimServiceAppService");
        // A refused bind or a service that does not connect within 30 s counts as no service.
        boolean bound = context.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);

        try {
            if (!bound || bindQueue.poll(30000L, TimeUnit.MILLISECONDS) == null) {
                reportError(9053);
                return null;
            }
        } catch (InterruptedException e) {
            reportError(9081);
            handleError(e);
            return null;
        }

        // Read only after the signal from onServiceConnected, so it holds the stub from this
        // connection.
        return dimService;
    }

    /**
     * Same as bindDimService but uses customServiceConnection. The added action makes this intent
     * differ under Intent.filterEquals, so the system treats it as a separate binding from the
     * first one.
     */
    protected IDimServiceAppServiceCustom bindDimServiceCustom() {
        Logger.log("called.");
        Intent intent = new Intent();
        intent.setClassName("com.nttdocomo.android.idmanager",
                "com.nttdocomo.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppServiceCustom");
        boolean bound = context.bindService(intent, customServiceConnection,
                Context.BIND_AUTO_CREATE);

        try {
            if (!bound || bindQueue.poll(30000L, TimeUnit.MILLISECONDS) == null) {
                reportError(9053);
                return null;
            }
        } catch (InterruptedException e) {
            reportError(9081);
            handleError(e);
            return null;
        }
        return dimServiceCustom;
    }

    /*
     * Unbind Id Manager service
     */
    protected void unbindServices() {
        // Unbinds both connections every time. An IllegalArgumentException for a connection that
        // is not bound is ignored, so this can run after every request and again at the end of
        // doInBackground.
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException iae) {
            // ignore if service was already unbinded.
        }
        try {
            context.unbindService(customServiceConnection);
        } catch (IllegalArgumentException iae) {
            // ignore if service was already unbinded.
        }
    }

}
