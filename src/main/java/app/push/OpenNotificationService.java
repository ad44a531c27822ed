/*
 * Reports to the push server that a notification was opened, as JobIntentService work.
 * enqueueOpenNotification queues the intent under job id 200000 and clears the stored
 * pushMessageId. onHandleWork then validates the "PushMessageID", "PushReceivedTime" and
 * "PushOpenTime" extras, parses both times as longs and picks a registration token. The token
 * comes from preferences when it was saved for the current app version, and otherwise from
 * FirebaseInstanceId, in which case it is saved before sending; either path ends in
 * sendOpenNotificationToServer.
 */
package app.push;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.bravelio.BraveLio;
import app.bravelio.AplListener;
import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.AppUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

public class OpenNotificationService extends JobIntentService {
    private static final String TAG = OpenNotificationService.class.getSimpleName();

    private static final Integer JOB_ID = 200000;

    public static void enqueueOpenNotification(Context context, Intent work) {
        JobIntentService.enqueueWork(context, ((AnalyticsApplication)context.getApplicationContext()).getServiceClass("ServiceOpenNotification"), JOB_ID, work);
        // pushMessageId is cleared whenever an open is queued, even if the work is later skipped.
        ConfigValues configValues = AppSettings.getInstance().getInfo();
        configValues.pushMessageId = "";
        AppSettings.getInstance().setInfo(configValues);
    }

    /**
     * openNotificationをサーバへ送信する
     */
    private void sendOpenNotificationToServer(String registrationToken, String openNotificationMessageId, long pushReceivedTime, long pushOpenTime){

        // Builds a BraveLio instance from the configured push_server_service_id, the given token
        // and AppUtils.getPushAuthInfo, then calls openNotification. Every listener callback only
        // logs, so the server's answer changes no state.
        Logger.logDebug(TAG, "sendOpenNotificationToServer token:" + registrationToken + " receivedTime:" + pushReceivedTime + " openTime:" + pushOpenTime);

        BraveLio.createInstance(this, AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_server_service_id"), registrationToken, AppUtils.getPushAuthInfo(),
                new AplListener() {
                    @Override
                    public void onInquiryResult(String errCode, String message, boolean permissionFlag){
                        Logger.logDebug(TAG, "onInquiryPermissionFlag errCode:" + errCode + " message:"+ message + " permissionFlag:"+ permissionFlag);
                    }

                    @Override
                    public void onPushKeyResult(String errCode, String message, boolean permissionFlag){

                        Logger.logDebug(TAG,"onRegisterPermissionFlag errCode:" + errCode + " message:"+ message + " permissionFlag:"+ permissionFlag);
                    }

                    @Override
                    public void onOpenModelResult(String errCode, String message) {
                        Logger.logDebug(TAG,"onOpenNotification errCode:" + errCode + " message:"+ message);
                    }
                }
        ).openNotification(openNotificationMessageId, pushReceivedTime, pushOpenTime);
    }

	@Override
    protected void onHandleWork(final Intent intent) {

        AppUtils.initSettings(this);

        try {

            // PushMessageService puts "PushMessageID" and "PushReceivedTime", the latter as
            // milliseconds in a string, on the notification's launch intent.
            String pushReceivedTimeString = intent.getStringExtra("PushReceivedTime");
            String pushOpenTimeString = intent.getStringExtra("PushOpenTime");
            final String openNotificationMessageId = intent.getStringExtra("PushMessageID");

            // A null or empty value in any of the three extras ends the job without contacting the
            // server. PushMessageService turns a missing message ID into "", which stops here.
            if(null == openNotificationMessageId || "".equals(openNotificationMessageId) || null == pushReceivedTimeString || "".equals(pushReceivedTimeString) || null == pushOpenTimeString || "".equals(pushOpenTimeString)){
                Logger.logDebug(TAG, "Not send OpenNotification!!");
                return;
            }

            final long pushReceivedTime;
            final long pushOpenTime;

            // Both times must parse as decimal longs; a value such as "12a" raises
            // NumberFormatException and the job ends with only an error log.
            try {
                // パラメータ数値変換
                pushReceivedTime = Long.parseLong(pushReceivedTimeString);
                pushOpenTime = Long.parseLong(pushOpenTimeString);
            }catch(NumberFormatException e){
                Logger.logError(TAG,"NumberFormatException has occurred.");
                return;
            }

            final String versionName = AppUtils.getAppVersion(this);

            // SharedPreferenceに保存済みのRegistrationIdとアプリのバージョン情報の取得
            String sharedPreRegistrationId = PreferenceUtils.getString(this, "registrationId");
            // The cached token is reused only when it is non-empty and registrationVersion equals
            // the current app version. After an update, or after PushMessageService.onNewToken
            // empties both keys, a fresh token is fetched.
            String sharedPreVersionName = PreferenceUtils.getString(this, "registrationVersion");

            // 保存済みのRegistrationIdが空もしくは現在のバージョンと異なる場合、RegistrationIdを再取得してOpenNotificationメッセージ送信
            if(null == sharedPreRegistrationId || "".equals(sharedPreRegistrationId) || !versionName.equals(sharedPreVersionName)) {

                // The callback runs after onHandleWork returns; the final locals keep the parsed values for
                // it.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                // When the token task fails, no send happens for this open.
                                if (!task.isSuccessful()) {
                                    Logger.logDebug(TAG, "Failed to get token.");
                                    return;
                                }

                                // Get new instance ID token
                                String token = task.getResult().getToken();

                                // Saving the token with the current version name lets the next
                                // job, here or in RegistrationService, take the cached branch.
                                PreferenceUtils.putString(OpenNotificationService.this, "registrationId", token);
                                PreferenceUtils.putString(OpenNotificationService.this, "registrationVersion", versionName);
                                Logger.logDebug(TAG, "FCM Registration Token: " + token);
                                // openNotificationメッセージ送信
                                sendOpenNotificationToServer(token, openNotificationMessageId, pushReceivedTime, pushOpenTime);
                            }
                        });
            } else {
                // openNotificationメッセージ送信
                sendOpenNotificationToServer(sharedPreRegistrationId, openNotificationMessageId, pushReceivedTime, pushOpenTime);
            }

        }catch(Exception e){
            // Any exception thrown before the callback is registered is logged here; failures
            // inside the callback are not caught by this block.
            Logger.logErrorWithCause(TAG, "Failed to complete token refresh", e);
        }

    }
}
