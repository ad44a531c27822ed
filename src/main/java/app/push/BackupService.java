/*
 * Backs up and restores two local preferences, the accepted terms version and the user push
 * setting, through ServiceFacade as JobIntentService work. Requests enter through
 * enqueueBackupWork, either from BackupReceiver with a caller id or from requestBackup and
 * requestClearAuthData with none, and onHandleWork dispatches on the intent action. Backup and
 * restore start an asynchronous request and return; a main-looper Handler then checks the reply
 * against the static requestCode, applies or records the result, broadcasts a response for a
 * nonzero id and calls stopSelf. Work and restores do nothing below API level 22.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.JobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.api.ServiceFacade;
import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.webview.util.AppUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

public class BackupService extends JobIntentService{

    private static final String TAG = BackupService.class.getSimpleName();

    /**
     * Holds the code returned by the most recent startRequest or startRequestWithAppId call.
     * Backup and restore share it, so a reply whose arg2 matches an earlier request is ignored
     * once a newer one has started.
     */
    private static int requestCode;

    private static String ACCEPT_TERMS_DATE_KEY = "acceptTermsDate";
    private static String PUSH_SETTING_KEY = "pushSetting";

    /**
     * Returns a JSON object with the stored acceptance version under "acceptTermsDate" and the
     * push setting under "pushSetting" (true when never set). It returns null when JSONException
     * is thrown, which performBackup treats as nothing to back up.
     */
    private JSONObject buildBackupJson(Context context){

        JSONObject backupJson = new JSONObject();
        String acceptanceVersionKey = "acceptanceVersion";

        try {

            String acceptanceVersion = PreferenceUtils.getString(context, acceptanceVersionKey);
            boolean canPush = PreferenceUtils.getBooleanWithDefault(context, "userPushSetting", true);

            backupJson.put(ACCEPT_TERMS_DATE_KEY, acceptanceVersion);
            backupJson.put(PUSH_SETTING_KEY, canPush);

        }catch (JSONException ignored) {

            return null;
        }
        Logger.logDebug(TAG, new StringBuffer("backupJson: ").append(backupJson.toString()).toString());
        return backupJson;
    }

    static void enqueueBackupWork(Context context, Intent work) {
        // Job id 1000000 is used for every enqueue to this service class, as JobIntentService
        // requires one fixed id per class.
        JobIntentService.enqueueWork(context, ((AnalyticsApplication)context.getApplicationContext()).getServiceClass("ServiceCloudStrage"), 1000000, work);
    }

    /**
     * Reverses buildBackupJson: each key present in restoredJson overwrites its preference, and an
     * absent key leaves the stored value unchanged.
     */
    public static void applyRestoredJson(Context context, JSONObject restoredJson) {

        if (null == restoredJson)
            return;

        //SDKバージョンチェック
        if(22 > Build.VERSION.SDK_INT) {
            // Below API level 22 nothing is restored.
            return;
        }

        Logger.logDebug(TAG, new StringBuffer("restoreJson: ").append(restoredJson.toString()).toString());

        // isNull is true both for a missing key and for a JSON null, so neither overwrites the
        // stored acceptance version.
        if (!restoredJson.isNull(ACCEPT_TERMS_DATE_KEY)) {
            String restoreAcceptanceVersion = restoredJson.optString(ACCEPT_TERMS_DATE_KEY);
            PreferenceUtils.putString(context, "acceptanceVersion", restoreAcceptanceVersion);

        }

        if (restoredJson.has(PUSH_SETTING_KEY)) {
            // optBoolean yields false for a value that is neither a boolean nor the string "true"
            // or "false", so {"pushSetting":"yes"} turns push off.
            boolean restorePushSetting = restoredJson.optBoolean(PUSH_SETTING_KEY);
            PreferenceUtils.putBoolean(context, "userPushSetting", restorePushSetting);
        }
    }

    /**
     * Backup needs both service_key_cloud_storage and owner_ap_code to be non-empty; without them
     * the job stops with no response broadcast, while a null JSON sends SUCCESS at once.
     */
    private void performBackup(Context context, long id) {

        Logger.logEnter();
        JSONObject backupJson = buildBackupJson(context);
        if(null != backupJson) {
            AppUtils.initSettings(context);
            String appId = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("service_key_cloud_storage");
            String deviceId =  AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("owner_ap_code");
            if(null != appId && 0 != appId.length() && null != deviceId && 0 != deviceId.length()) {
                // The handler runs on the main looper, so the reply arrives after onHandleWork has returned;
                // stopSelf is called only when the reply comes.
                requestCode = ServiceFacade.startRequest(context.getApplicationContext(), deviceId, appId, 1, true, backupJson, new Handler(getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Only a what of 255 whose arg2 equals the current requestCode counts as
                        // this backup's reply; anything else returns without stopping the service.
                        if(255 != msg.what ||
                                requestCode != msg.arg2) {
                            return;
                        }

                        Logger.logEnter(new StringBuffer("Backup Response: ").append(msg.arg1).toString());
                        // The response always reports SUCCESS; the arg1 result only decides the
                        // follow-up: -403 runs handleUnauthorized, and 0 records the configured
                        // launch_backup_version as the last successful backup version.
                        sendBackupResponse(context, ResultCode.SUCCESS, id);
                        if(-403 == msg.arg1){
                            handleUnauthorized(context);
                        }
                        if(0 == msg.arg1){
                            String launchVersion = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("launch_backup_version");
                            PreferenceUtils.putString(context, "backupSuccessVersion", launchVersion);
                        }
                        stopSelf();
                    }
                });
            }else{
                stopSelf();
            }
        }else{
            sendBackupResponse(context, ResultCode.SUCCESS, id);
            stopSelf();
        }
    }

    /**
     * Calls ServiceFacade.checkAvailability and only logs the returned code; this is also the
     * whole of the CLEARAUTHDATA action.
     */
    private void handleUnauthorized(Context context){

        Logger.logEnter();

        int ret = ServiceFacade.checkAvailability(context.getApplicationContext());

        Logger.logLeaveWithValue(ret);
    }

    private void performRestore(Context context, long id) {

        Logger.logEnter();
        // A true launchFlg preference skips restore entirely, so restored values cannot replace
        // preferences while it is set.
        boolean launchFlg = PreferenceUtils.getBoolean(context, "launchFlg");

        if(launchFlg)
        {
            //アプリ起動中の復元は無効
            stopSelf();
            return;
        }
        AppUtils.initSettings(context);
        String appId = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("service_key_cloud_storage");
        String deviceId =  AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("owner_ap_code");
        if(null != appId && 0 != appId.length() && null != deviceId && 0 != deviceId.length()){

            requestCode = ServiceFacade.startRequestWithAppId(context.getApplicationContext(), deviceId, appId, 1,new Handler(getMainLooper()){
                @Override
                public void handleMessage(Message msg){

                    // An arg1 other than 0 reports SUCCESS without touching preferences; 0 casts
                    // msg.obj to JSONObject and applies it through applyRestoredJson before
                    // responding.
                    if(257 != msg.what ||
                            requestCode != msg.arg2) {
                        return;
                    }
                    Logger.logEnter(new StringBuffer("Restore Response: ").append(msg.arg1).toString());
                    if(0 != msg.arg1){
                        sendRestoreResponse(context, ResultCode.SUCCESS, id);
                        if(-403 == msg.arg1){
                            handleUnauthorized(context);
                        }
                    }else {
                        if(!launchFlg && null != msg.obj) {
                            JSONObject restoredJson = (JSONObject)msg.obj;
                            applyRestoredJson(context, restoredJson);
                        }

                        sendRestoreResponse(context, ResultCode.SUCCESS, id);
                    }
                    stopSelf();
                }
            });
        }else{
            stopSelf();
        }
    }

    /**
     * SUCCESS is the only result; its code 0 goes into the "result" extra of both response
     * broadcasts.
     */
    public enum ResultCode{
        SUCCESS(0);

        private int code;
        ResultCode(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    public static void sendBackupResponse( Context aContext, ResultCode aResultCode, long id ){

        // An id of 0, set by requestBackup or by a request broadcast without an id, suppresses the
        // response.
        if(0 == id) {
            return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nttdocomo.android.cloudset.intent.action.RESPONSE_BACKUP_ALL");
        // setClassName makes the broadcast explicit, so only the named receiver component in the
        // named package gets it. It carries this package name, the id and the result code.
        broadcastIntent.setClassName("com.nttdocomo.android.cloudset", "com.nttdocomo.android.cloudset.backup.BackupResponseReceiver");
        broadcastIntent.putExtra("packageName", aContext.getPackageName());
        broadcastIntent.putExtra("id", id);
        broadcastIntent.putExtra("result", aResultCode.getCode());
        aContext.sendBroadcast(broadcastIntent );
    }

    public static void sendRestoreResponse( Context aContext, ResultCode aResultCode, long id ){

        if(0 == id) {
            return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nttdocomo.android.cloudset.intent.action.RESPONSE_RESTORE_ALL");
        // Same shape as sendBackupResponse, with the restore action and receiver class.
        broadcastIntent.setClassName("com.nttdocomo.android.cloudset", "com.nttdocomo.android.cloudset.backup.RestoreResponseReceive");
        broadcastIntent.putExtra("packageName", aContext.getPackageName());
        broadcastIntent.putExtra("id", id);
        broadcastIntent.putExtra("result", aResultCode.getCode());
        aContext.sendBroadcast(broadcastIntent );

    }

    /**
     * Starts a backup with id 0, so it runs like a requested one but broadcasts no response.
     */
    public static void requestBackup(Context context) {
        Logger.logEnter();
        Intent serviceIntent = new Intent(context, ((AnalyticsApplication)context.getApplicationContext()).getServiceClass("ServiceCloudStrage"));
        serviceIntent.setAction("com.nttdocomo.android.wvpkg.action.BACKUP");
        serviceIntent.putExtra("id", 0L);
        enqueueBackupWork(context, serviceIntent);
    }

    public static void requestClearAuthData(Context context) {
        Logger.logEnter();
        Intent serviceIntent = new Intent(context, ((AnalyticsApplication)context.getApplicationContext()).getServiceClass("ServiceCloudStrage"));
        // Carries no id extra; the CLEARAUTHDATA branch of onHandleWork ignores ids.
        serviceIntent.setAction("com.nttdocomo.android.wvpkg.action.CLEARAUTHDATA");
        enqueueBackupWork(context, serviceIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        //SDKバージョンチェック
        if(22 > Build.VERSION.SDK_INT) {
            // Below API level 22 the job ends here without calling stopSelf or touching
            // preferences.
            return;
        }

        try
        {
            String action = intent.getAction();
            Logger.logEnter(action);

            // A null action makes the string switch throw NullPointerException, which the catch
            // below logs.
            switch (action) {
                case "com.nttdocomo.android.wvpkg.action.BACKUP":
                    performBackup(this, intent.getLongExtra("id", 0L));
                    break;
                case "com.nttdocomo.android.wvpkg.action.RESTORE":
                    performRestore(this, intent.getLongExtra("id", 0L));
                    break;
                case "com.nttdocomo.android.wvpkg.action.CLEARAUTHDATA":
                    handleUnauthorized(this);
                    break;
                default:
                    // Unknown actions stop the service right away; BACKUP and RESTORE leave
                    // stopSelf to their reply handlers or early-exit paths.
                    stopSelf();
                    break;
            }
        }catch (Exception e) {
            Logger.logException(e);
        }

    }
}
