/*
 * Registers this device's Firebase token and the user's push setting with the push server as
 * JobIntentService work queued under job id 100000. onHandleWork reads a cookie from the WebView
 * CookieManager. It reuses the token cached in preferences when it was saved for the current app
 * version, and otherwise fetches one from FirebaseInstanceId and saves it with that version. Both
 * paths end in sendRegistrationToServer, which passes the push setting and the cookie to
 * BraveLio.registerPermission.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.bravelio.BraveLio;
import app.bravelio.AplListener;
import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.webview.util.AppUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

/**
 *  Push通知Service
 *
 */
public class RegistrationService extends JobIntentService {
    private static final String TAG = RegistrationService.class.getSimpleName();
    private static final Integer JOB_ID = 100000;

    /**
     * PushMessageService.onNewToken calls this after clearing the cached token, so the queued job
     * takes the fetch branch.
     */
    public static void enqueueRegistration(Context context, Intent work) {
        JobIntentService.enqueueWork(context, ((AnalyticsApplication)context.getApplicationContext()).getServiceClass("ServiceRegistration"), JOB_ID, work);
    }

    /**
     * accept登録メッセージをサーバへ送信する
     */
    private void sendRegistrationToServer(String registrationToken, String cookie) {
        // The push setting defaults to true when never stored, matching BackupService. Listener
        // callbacks only log, so a failed registration leaves no trace beyond the log.
        BraveLio.createInstance(this, AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("push_server_service_id"), registrationToken, AppUtils.getPushAuthInfo(),
                new AplListener() {
                    @Override
                    public void onInquiryResult(String errCode, String message, boolean permissionFlag) {
                        Logger.logDebug(TAG, "onInquiryPermissionFlag errCode:" + errCode + " message:" + message + " permissionFlag:" + permissionFlag);
                    }

                    @Override
                    public void onPushKeyResult(String errCode, String message, boolean permissionFlag) {

                        Logger.logDebug(TAG, "onRegisterPermissionFlag errCode:" + errCode + " message:" + message + " permissionFlag:" + permissionFlag);
                    }

                    @Override
                    public void onOpenModelResult(String errCode, String message) {
                        Logger.logDebug(TAG, "onOpenNotification errCode:" + errCode + " message:" + message);
                    }
                }
        ).registerPermission(PreferenceUtils.getBooleanWithDefault(this, "userPushSetting", true), cookie);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        /*
         * Registration tokenを取得してサーバーに登録を行う。
         */
        AppUtils.initSettings(this);
        try {
            // cookieを取得
            String aplCookies = CookieManager.getInstance().getCookie("https://config.example");
            // Only whether a cookie exists is logged, not its value; a null cookie is still passed
            // on to registration.
            Logger.logDebug(TAG, "onHandleIntent Decrypted Auth Cookie exists:" + (null != aplCookies));

            // versionName is final because the completion listener, which runs after onHandleWork
            // returns, reads it; aplCookies is captured the same way as an effectively final
            // local.
            final String versionName = AppUtils.getAppVersion(this);
            
            // SharedPreferenceに保存済みのRegistrationIdとアプリのバージョン情報の取得
            String sharedPreRegistrationId = PreferenceUtils.getString(this, "registrationId");
            String sharedPreVersionName = PreferenceUtils.getString(this, "registrationVersion");

            // 保存済みのRegistrationIdが空もしくは現在のバージョンと異なる場合、RegistrationIdを再取得してサーバへ登録
            if(null == sharedPreRegistrationId || "".equals(sharedPreRegistrationId) || !versionName.equals(sharedPreVersionName)) {

                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On a failed token task nothing is stored or sent, so the preferences
                        // keep the empty or outdated entry and the next job tries again.
                        if (!task.isSuccessful()) {
                            Logger.logDebug(TAG, "Failed to complete token refresh");
                            return;
                        }

                        // Get new instance ID token
                        String token = task.getResult().getToken();

                        PreferenceUtils.putString(RegistrationService.this, "registrationId", token);
                        PreferenceUtils.putString(RegistrationService.this, "registrationVersion", versionName);
                        Logger.logDebug(TAG, "FCM Registration Token: " + token);
                        sendRegistrationToServer(token, aplCookies);
                    }
                });
            } else {
                sendRegistrationToServer(sharedPreRegistrationId, aplCookies);
            }
        } catch(Exception e) {
            // Exceptions thrown inside the completion listener happen later and are not caught
            // here.
            Logger.logErrorWithCause(TAG, "Failed to complete token refresh", e);
        }
    }
}
