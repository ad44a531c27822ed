package app.sdk.api;

import android.content.Context;
import android.os.Handler;

import app.logging.Logger;
import app.sdk.api.internal.RequestDispatcher;

import org.json.JSONObject;

/* ======================================
 * Public API Facade
 * ====================================== */
public class ServiceFacade {

    public static int startRequest(Context context, String appId, String backupKey, int infoType, boolean doRestore,JSONObject json, Handler handler) {
        return RequestDispatcher.startRequest(context, appId, backupKey, infoType, doRestore, json, handler);
    }

    /*
        事前チェック API
         return
            0:正常
            -1:contextが未設定
            -2:BackupStorage.deleteStorage に失敗
            -42:処理が動いている
     */
    public static int checkAvailability(Context context) {
        return RequestDispatcher.checkAvailability(context);
    }

    /**
     * Sets the log tag to the app id and starts a request without JSON parameters.
     */
    public static int startRequestWithAppId(Context context, String appId, String backupKey, int infoType, Handler handler) {
        Logger.tag = appId;
        return RequestDispatcher.startLegacyRequest(context, appId, backupKey, infoType, handler);
    }
    
}
