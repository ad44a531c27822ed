package app.webview;

import java.util.HashMap;

import app.analytics.base.AnalyticsApplication;
import app.push.BackupService;

/**
 * アプリケーションクラス
 * 画面とサービスのクラスをキーで一元管理する
 */
public class MainApplication extends AnalyticsApplication {

    @Override
    protected HashMap<String, Class<?>> buildActivityClassMap() {
        HashMap<String, Class<?>> map = new HashMap<>();
        map.put("ActivityStartUp", MainLaunchActivity.class);
        map.put("ActivityMultiple", MultiWindowActivity.class);
        map.put("ActivityAppInfo", PackageAppInfoActivity.class);
        map.put("ActivityOSSInfo", OssLicenseActivity.class);
        return map;
    }

    @Override
    protected HashMap<String, Class<?>> buildServiceClassMap() {
        HashMap<String, Class<?>> map = new HashMap<>();
        map.put("ServiceCloudStrage", BackupService.class);
        return map;
    }
}
