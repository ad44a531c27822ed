/*
 * Works out how the app was started and stores that before handing off to the loading screen.
 * onCreate loads settings and builds a ConfigValues that defaults to a normal launch of the home
 * URL. A VIEW intent with an http or https link, or with the app's own scheme and host, switches
 * it to a scheme launch. Push extras then override either case. The result goes into the
 * AppSettings singleton for later screens to read, and the activity starts the loading activity.
 */
package app.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.analytics.base.AnalyticsApplication;
import app.auth.task.IdManagerLauncher;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.AppUtils;
import app.webview.util.Logger;

/**
 * 起動時共通処理Activityクラス
 */
public abstract class LaunchActivity extends BaseActivity {

    /**
     * ログ識別文字列
     */
    private static final String logTag = LaunchActivity.class.getSimpleName();

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.logEnter();

        // 設定情報の取得
        AppUtils.initSettings(baseContext);

        // インテントの取得
        Intent intent = getIntent();

        // If no branch below matches, these defaults stay, so a plain launcher start opens the
        // home URL.
        ConfigValues info = new ConfigValues();
        info.launchKind = "launchNormal";
        info.launchUrl = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");

        // IntentのActionがACTION_VIEWかどうか判定
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // ACTION_VIEWの場合は、スキームがhttp、httpsか判定
            Uri uri = getIntent().getData();
            // Both values are read before the URI checks because the second branch compares them
            // with the URI by equals, so ApplicationSettingInfo needs to provide them.
            String originalScheme = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("service_original_scheme");
            String originalSchemeHostname = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("service_original_scheme_hostname");
            if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                // スキーム通常起動
                Logger.logDebug(logTag, "onCreate scheme launch url:" + uri.toString());
                info.launchKind = "launchScheme";
                info.launchUrl = uri.toString();
            } else if (uri != null && (originalScheme.equals(uri.getScheme())) && originalSchemeHostname.equals(uri.getHost())) {
                // スキーム idmanager 起動
                Logger.logDebug(logTag, "onCreate scheme idmanager launch url:" + uri.toString());
                // The kind becomes launchScheme even when the extracted URL is null or empty; in
                // that case the home URL set above is kept.
                info.launchKind = "launchScheme";
                // Idmanagerからのインテントを処理
                String idManagerLaunchUrl = new IdManagerLauncher(this).extractUrl(intent);
                Logger.logDebug(logTag, "Idmanager load url:" + idManagerLaunchUrl);
                // 取得したURLでWebViewを表示する
                if (idManagerLaunchUrl != null && !"".equals(idManagerLaunchUrl)) {
                    info.launchUrl = idManagerLaunchUrl;
                }
            }
        }

        // IntentにPush通知のデータがあるかを判定
        try {
            // All three extras are required. PushServiceID is optional and comes back null when
            // absent. Because this runs after the VIEW checks, push data wins over a scheme
            // launch.
            if (intent.hasExtra("PushURL") && intent.hasExtra("PushMessageID") && intent.hasExtra("PushReceivedTime")) {
                // Intentから、PushデータのURLを取得
                String pushUrl = intent.getStringExtra("PushURL");
                Logger.logDebug(logTag, "onCreate push launch url:" + pushUrl);
                info.launchKind = "launchPush";
                info.launchUrl = intent.getStringExtra("PushURL");
                info.pushMessageId = intent.getStringExtra("PushMessageID");
                info.pushServiceId = intent.getStringExtra("PushServiceID");
                info.pushReceivedTime = intent.getStringExtra("PushReceivedTime");
                // The open time is the moment this activity handled the push, as epoch
                // milliseconds in string form.
                info.pushOpenTime = String.valueOf(System.currentTimeMillis());
            }

            // If anything in this block throws, setInfo is skipped, so the stored info is not
            // replaced; the handoff below still runs.
            AppSettings.getInstance().setInfo(info);
        } catch (Exception e) {
            // no process
        }

        // ローディングActivityを起動
        Class cls_Loading = ((AnalyticsApplication)getApplication()).getActivityClass("ActivityLoading");
        // The loading activity class is looked up by key from the application rather than
        // referenced directly.
        Intent in = new Intent(baseContext, cls_Loading);
        startActivityAndFinish(in);
    }
}
