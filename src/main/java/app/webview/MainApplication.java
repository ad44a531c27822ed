/*
 * Gives the base application two lookup tables, screen keys to activity classes and service keys
 * to service classes, each built anew as a fresh HashMap on every call.
 */
package app.webview;

import java.util.HashMap;

import app.analytics.base.AnalyticsApplication;
import app.push.BackupService;
import app.push.OpenNotificationService;
import app.push.RegistrationService;

/**
 * アプリケーションクラス
 * 画面とサービスのクラスをキーで一元管理する
 */
public class MainApplication extends AnalyticsApplication {

    @Override
    protected HashMap<String, Class<?>> buildActivityClassMap() {
        HashMap<String, Class<?>> map = new HashMap<>();
        // HashMap keeps one class per key, so putting a key twice would keep only the later class;
        // the eleven distinct keys here give eleven entries.
        map.put("ActivityStartUp", MainLaunchActivity.class);
        map.put("ActivityLoading", StartupActivity.class);
        map.put("ActivityTutorial", TutorialActivity2.class);
        map.put("ActivityTerms", TermsActivity2.class);
        map.put("ActivityLoginLeading", LoginLeadingActivity2.class);
        map.put("ActivityPushSetting", PushSettingActivity2.class);
        map.put("ActivityWebView", WebViewActivity2.class);
        map.put("ActivityMultiple", MultiWindowActivity.class);
        map.put("ActivityAppDetail", PackageDetailActivity.class);
        map.put("ActivityAppInfo", PackageAppInfoActivity.class);
        map.put("ActivityOSSInfo", OssLicenseActivity.class);
        return map;
    }

    @Override
    protected HashMap<String, Class<?>> buildServiceClassMap() {
        HashMap<String, Class<?>> map = new HashMap<>();
        // The three keys are distinct, so this map ends with three entries; each key is matched as
        // spelled.
        map.put("ServiceCloudStrage", BackupService.class);
        map.put("ServiceOpenNotification", OpenNotificationService.class);
        map.put("ServiceRegistration", RegistrationService.class);
        return map;
    }
}
