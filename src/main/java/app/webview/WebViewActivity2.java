/*
 * Hosts the app's main WebView screen. onCreate builds the header, the WebView and a slide-in
 * menu, loads the launch URL, and starts launch analytics, backup and push-open work. The inner
 * WebClient sends each navigation through handleUrlLoading, runs certificate checks on main-frame
 * requests and on selected sub-resources, keeps cookies synced, and shows one load-error dialog at
 * a time. toggleMenu flips the menu state held in menuLayout, dimmerView, menuButton and the two
 * animations; onPause, onNewIntent, onKeyDown and the dimmer also close it through toggleMenu.
 * reloadPending and homeLoaded together decide whether onResume reloads the home page.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.base.AnalyticsApplication;
import app.push.BackupService;
import app.push.OpenNotificationService;
import app.push.RegistrationService;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.AppUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

import com.nttdocomo.dshopping.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * ホーム画面
 */
public class WebViewActivity2 extends BaseActivity2 {
    private static final String TAG = WebViewActivity2.class.getSimpleName();

    /**
     * Replaced with a fresh instance when the delete-data broadcast arrives, so code that runs
     * later must read this field rather than keep its own reference.
     */
    private WebView webView = null;
    /**
     * Becomes true after the first onPageFinished and is never cleared in this class, so push
     * registration is attempted at most once per activity instance.
     */
    private boolean pageLoaded = false;
    /**
     * Assigned in setupHeader, so it is still null if read before setupHeader has run.
     */
    private ProgressBar progressBar = null;
    /**
     * Tells the next onResume to skip the home reload. It is set at the end of onCreate and in
     * onNewIntent while the home page has not loaded, and cleared by every onResume.
     */
    private boolean reloadPending = false;
    private TextView dimmerView = null;
    private LinearLayout menuLayout = null;
    private ImageButton menuButton = null;
    /**
     * Written by setupHeader and read by setupMenu when it positions the list, so setupHeader must
     * run first.
     */
    private String menuDisplayMode = null;
    /**
     * Stays null unless alignMenuView sees LEFT or RIGHT. toggleMenu checks for null and then
     * shows or hides the menu without motion.
     */
    private TranslateAnimation showMenuAnimation = null;
    private TranslateAnimation hideMenuAnimation = null;
    /**
     * Recorded only on KitKat, in onPageStarted, and only for http/https pages. The menu's reload
     * entry uses it when the WebView is showing another scheme.
     */
    private String lastPageUrl = null;
    /**
     * Recorded only on KitKat. The error dialog's positive button reloads this URL there instead
     * of calling webView.reload().
     */
    private String lastFailedUrl = null;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Read once and reused for the debug, push-channel and autofill version checks further
        // down.
        int sdkCode = Build.VERSION.SDK_INT;
        super.onCreate(savedInstanceState);

        Logger.logEnter();

        // Returns before any view is inflated. From then on no WebView, menu or receiver exists
        // for this instance.
        if (redirectToStartUpIfNeeded()) {
            return;
        }

        if (AppSettings.DEBUG) {
            // API Level19（Android4.4）以上の場合はWebViewデバッグを有効にする
            if (sdkCode >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        setContentView(R.layout.activity_package_webview);

        // Must run before configureWebView, because setupHeader assigns progressBar, which is
        // passed to configureWebView on the next lines. It also sets menuDisplayMode, which
        // setupMenu needs.
        setupHeader();

        webView = (WebView)findViewById(R.id.webView);

        // Marks the session as logged in; onDestroy resets this to false.
        AppSettings.getInstance().setLoginFlag(true);

        configureWebView(this, webView, progressBar);
        // Attach the client after configureWebView so that WebClient's overrides handle navigation
        // from the first load onward.
        webView.setWebViewClient(new WebClient());

        Logger.logDebug(TAG, "launchKind: " + launchInfo.launchKind +"launchURL: " + launchInfo.launchUrl);

        // The launch URL comes from launchInfo. It is filled before this activity is created,
        // and onNewIntent reads the same kind of data from AppSettings.getInfo() instead.
        loadUrlIfUnhandled(launchInfo.launchUrl, BaseActivity2.OpenType.TYPE_WEBVIEW, webView);

        // launchOther sends no launch event. launchScheme and launchPush replace the home-icon
        // keys with their own and use the launch URL as label and campaign. Any other kind sends
        // the home-icon event with empty labels and value 0.
        if (!"launchOther".equals(launchInfo.launchKind)) {
            String gaCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_category_launch_app_home_icon");
            String gaAction = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_action_launch_app_home_icon");
            String faCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_event_launch_app_home_icon");
            String faAction = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_action_launch_app_home_icon");

            // Only reached for kinds other than launchOther, since the guard above already
            // excludes that case.
            switch(launchInfo.launchKind){
                // LaunchScheme起動
                case "launchScheme":
                    gaCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_category_launch_app_scheme");
                    gaAction = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_action_launch_app_scheme");
                    String gaLabel = launchInfo.launchUrl;
                    faCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_event_launch_app_scheme");
                    faAction = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_action_launch_app_scheme");
                    String faLabel = launchInfo.launchUrl ;
                    String campaign = launchInfo.launchUrl;
                    AnalyticsApplication.sendCampaignEvent(baseContext, gaCategory, gaAction, gaLabel, 0, faCategory, faAction, faLabel, 0, campaign);

                    break;

                // プッシュ
                case "launchPush":
                    gaCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_category_launch_app_push");
                    gaAction = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_action_launch_app_push");
                    gaLabel = launchInfo.launchUrl;
                    faCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_event_launch_app_push");
                    faAction = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_action_launch_app_push");
                    faLabel = launchInfo.launchUrl;
                    campaign = launchInfo.launchUrl ;
                    AnalyticsApplication.sendCampaignEvent(baseContext, gaCategory, gaAction, gaLabel, 0, faCategory, faAction, faLabel, 0, campaign);

                    break;

                // 上記以外の通常起動
                default:
                    AnalyticsApplication.sendEventWithValue(baseContext, gaCategory, gaAction, "", 0, faCategory, faAction, "", 0);

                    break;
            }
        }

        // Sends the screen event with the code this screen uses. The meaning of the code lives in
        // trackScreenEvent.
        trackScreenEvent(1);


        // アプリバージョン毎の起動GAをsharedPreferenceで定義.
        final String prefName = "lastSendLaunchAppGa";
        final String lastSendLaunchApp = PreferenceUtils.getString(baseContext, prefName);
        final String currentVersionName = AppUtils.getAppVersion(baseContext);
        // Fires only when a version was stored earlier and it differs from the current one. For
        // example, stored "1.2" and current "1.3" send the event and store "1.3". An empty stored
        // value sends nothing and writes nothing.
        if (lastSendLaunchApp.length() != 0 &&
                currentVersionName.length() != 0 &&
                !currentVersionName.equals(lastSendLaunchApp)) {
            trackScreenEvent(4);
            PreferenceUtils.putString(baseContext, prefName, AppUtils.getAppVersion(baseContext));
        }


        // Backup
        final String launch_backup_string = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("launch_backup_version");
        final String backupSuccessVersion = PreferenceUtils.getString(baseContext,"backupSuccessVersion");
        // Reduces to: the configured backup version is non-empty and does not equal the stored
        // success version. With config "5", stored "" or "4" requests a backup, stored "5" does
        // not, and an empty config never does.
        if ((launch_backup_string.length() != 0 && backupSuccessVersion.length() == 0) ||
                (launch_backup_string.length() != 0 && backupSuccessVersion.length() != 0 &&
                !launch_backup_string.equals(backupSuccessVersion))) {
            BackupService.requestBackup(this);
        }


        // Notification channels exist from API 26, so older levels skip this.
        if (sdkCode >= Build.VERSION_CODES.O) {
            // Create Push Channel
            AppUtils.createPushChannel(baseContext);
        }

        // LaunchがPush起動であれば、開封通知を実行
        if("launchPush".equals(launchInfo.launchKind)) {

            // 開封通知のServiceを開始
            Intent serviceIntent = new Intent(this, ((AnalyticsApplication)getApplication()).getServiceClass("ServiceOpenNotification"));
            // Copies the push identifiers and timestamps from launchInfo so the open-notification
            // service can report which push was opened and when.
            serviceIntent.putExtra("PushMessageID", launchInfo.pushMessageId);
            serviceIntent.putExtra("PushServiceID", launchInfo.pushServiceId);
            serviceIntent.putExtra("PushReceivedTime", launchInfo.pushReceivedTime);
            serviceIntent.putExtra("PushOpenTime", launchInfo.pushOpenTime);
            OpenNotificationService.enqueueOpenNotification(baseContext, serviceIntent);
        }

        // Must follow setupHeader, because alignMenuView inside setupMenu reads menuDisplayMode.
        // It assigns menuLayout, which onPause, onNewIntent and onKeyDown dereference.
        setupMenu();

        // Resets the browsing state in place. It clears cookies and cache, swaps in a new WebView
        // configured like the first, and loads the home top URL.
        deleteDataReceiver = new BroadcastReceiver() {

            // Keeps repeated broadcasts from stacking dialogs. It is set just before the dialog
            // opens and cleared by either button.
            private boolean dialogShown = false;

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("com.nttdocomo.android.wvpkg.action.DELETE_USERDATA_AND_REBOOT")){
                    Logger.logDebug(TAG, "Receive ACTION_DELETE_HISTORY_AND_COOKIE.");
                    clearCookies();

                    webView.clearCache(true);
                    webView.stopLoading();

                    // Keep the parent so the new WebView can be added back to the same container
                    // at the end of the same child list.
                    ViewGroup group = (ViewGroup) webView.getParent();
                    group.removeView(webView);
                    Logger.logDebug(TAG, "remove WebView.");

                    // Needs the same configureWebView and WebClient setup as onCreate, or the new
                    // view would skip the URL handling and certificate checks.
                    webView = new WebView(baseContext);
                    configureWebView(baseContext, webView, progressBar);
                    webView.setWebViewClient(new WebClient());
                    group.addView(webView);
                    Logger.logDebug(TAG, "new WebView.");

                    String url = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
                    loadUrlIfUnhandled(url, BaseActivity2.OpenType.TYPE_WEBVIEW, webView);

                    // The WebView is still rebuilt on every broadcast; only the dialog is skipped
                    // while one is already open.
                    if(!dialogShown){
                        String title = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_change_idmanager_info_err_title");
                        String body = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_change_idmanager_info_err_body");
                        String positiveBtn = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_change_idmanager_info_err_positive_btn");
                        BaseActivity.ConfirmDialogListener listener = new BaseActivity.ConfirmDialogListener() {
                            @Override
                            public boolean onPositive(DialogInterface dialog) {
                                dialogShown = false;
                                return true;
                            }

                            @Override
                            public boolean onNegative(DialogInterface dialog) {
                                dialogShown = false;
                                return true;
                            }
                        };

                        dialogShown = true;
                        showAlertDialog(baseContext, title, body, "", positiveBtn, listener);
                    }
                }
            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(WebViewActivity2.this).registerReceiver(deleteDataReceiver,
                new IntentFilter("com.nttdocomo.android.wvpkg.action.DELETE_USERDATA_AND_REBOOT"));

        String cookieInfoLogLine= "Not necessary to delete History and Cookie.";

        // A one-shot request. clearCookies writes this preference back to false, so the wipe
        // happens on one launch only.
        Boolean deteleHistoryAndCookie = Boolean.valueOf(PreferenceUtils.getBoolean(baseContext, "deteleHistoryAndCookie"));
        if (deteleHistoryAndCookie) {
            clearCookies();
            webView.clearCache(true);
            // Reads the cookie after clearing, so the debug log shows what is left for the launch
            // URL.
            cookieInfoLogLine = "clear cookie: " + CookieManager.getInstance().getCookie(launchInfo.launchUrl);
        }
        Logger.logDebug(TAG, cookieInfoLogLine);

        // Set last in onCreate so that the onResume right after creation does not reload home over
        // the launch URL just requested.
        reloadPending = true;

        // ルートViewに設定するのは Android8.0以上(API LEVEL 26以上)
        if (Build.VERSION_CODES.O <= sdkCode) {
            // autofill_disable_flg設定チェック
            // 設定取得
            RelativeLayout rootView = findViewById(R.id.rootView);
            // With the flag "true", the root is excluded from autofill together with all its
            // descendants, which covers the WebView's form fields. Any other value leaves the
            // autofill defaults.
            if ("true".equals(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("autofill_disable_flg"))) {
                // NO_EXCLUDE_DESCENDANTS
                rootView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.logEnter(homeLoaded);
        // Reloads home only when no launch or new-intent load is pending and the home page has not
        // finished loading. Either way the pending mark is then used up.
        if (!reloadPending && !homeLoaded) {
            loadUrlIfUnhandled(AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server"), BaseActivity2.OpenType.TYPE_WEBVIEW, webView);
        }
        reloadPending = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logEnter();
        // Closes an open menu, with animation, before the screen leaves the foreground.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            toggleMenu(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.logEnter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.logEnter();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(WebViewActivity2.this).unregisterReceiver(deleteDataReceiver);

        AppSettings.getInstance().setLoginFlag(false);

        AppSettings.getInstance().clearCache();


        // Removes session cookies only; persistent cookies survive. API 21+ uses
        // removeSessionCookies plus flush, and older levels use the CookieSyncManager sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeSessionCookie();

            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(baseContext);
            cookieSyncManager.startSync();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logEnter();

        // Close the menu first, so the new URL is not loaded behind an open menu.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            toggleMenu(true);
        }

        ConfigValues config = AppSettings.getInstance().getInfo();
        // Falls back to a launchOther load of the home top URL when the stored launch info, its
        // URL or its kind is missing. The fallback kind then skips the push branch below.
        if (config == null || config.launchUrl == null || config.launchKind == null) {
            config = new ConfigValues();
            config.launchKind = "launchOther";
            config.launchUrl = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
        }

        // Launch URLをロード
        loadUrlIfUnhandled(config.launchUrl, BaseActivity2.OpenType.TYPE_WEBVIEW, webView);

        // ホーム画面を読み込み中の場合、画面表示後のリロードは不要
        if (!homeLoaded) {
            // Stops the next onResume from reloading home over the URL just requested, while the
            // home page is still loading.
            reloadPending = true;
        }

        // LaunchがPush起動であれば、開封通知を実行
        if("launchPush".equals(config.launchKind)) {

            // 開封通知のServiceを開始
            Intent serviceIntent = new Intent(this, ((AnalyticsApplication)getApplication()).getServiceClass("ServiceOpenNotification"));
            serviceIntent.putExtra("PushMessageID", config.pushMessageId);
            serviceIntent.putExtra("PushServiceID", config.pushServiceId);
            serviceIntent.putExtra("PushReceivedTime", config.pushReceivedTime);
            serviceIntent.putExtra("PushOpenTime", config.pushOpenTime);
            OpenNotificationService.enqueueOpenNotification(baseContext, serviceIntent);
        }
    }


    //-----onKeyDownをオーバライド-----//
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK closes an open menu first, then steps back through WebView history, and finishes
        // the screen only when there is no history left. MENU toggles the menu. Both return true
        // so the system does nothing more with the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    toggleMenu(true);
                } else {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finishSafely();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                toggleMenu(true);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * WebViewClient
     */
    private class WebClient extends WebViewClient {

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload used from API 24. It passes the URL string to the shared
            // handleUrlLoading, and its return value decides whether the WebView cancels the
            // navigation.
            return handleUrlLoading(request.getUrl().toString());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Below API 24 this string overload is the one the platform calls. From 24 the request
            // overload above handles navigation, so this branch returns true without doing
            // anything.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return handleUrlLoading(url);
            } else {
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Only KitKat needs lastPageUrl, for the menu's reload fallback. Custom-scheme pages
            // are not recorded, so the last web page stays available to reload.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                // Webページの表示遷移中の場合のみ保持しておく
                Uri pageUri = Uri.parse(url);
                if ("http".equals(pageUri.getScheme()) || "https".equals(pageUri.getScheme())) {
                    lastPageUrl = url;
                }
            }

            if (AppSettings.DEBUG) {
                Logger.logDebug(TAG, "Cookie URL: " + url);
                Logger.logDebug(TAG, "Cookie: " + CookieManager.getInstance().getCookie(url));
            }

            // Syncs cookies both when a page starts and when it finishes, so cookies set during
            // the load are also picked up.
            syncCookies(url);

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            boolean isDebug = AppSettings.DEBUG;

            if (isDebug) {
                Logger.logEnter(url);
            }

            syncCookies(url);

            // 初回のページ読み込み完了時にサービス登録
            if (!pageLoaded && isPlayServicesAvailable(baseContext.getApplicationContext())) {
                Intent serviceIntent = new Intent(baseContext, ((AnalyticsApplication)getApplication()).getServiceClass("ServiceRegistration"));
                RegistrationService.enqueueRegistration(baseContext, serviceIntent);
            }

            pageLoaded = true;

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (isDebug) {
                Logger.logDebug(TAG,"Cookie URL: " + url);
                Logger.logDebug(TAG,"Cookie: " + CookieManager.getInstance().getCookie(url));
            }
        }


        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // From API 23 the request-based overload below reports errors. Limiting this overload
            // to older levels keeps one failure from opening two dialogs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                showLoadError(errorCode, failingUrl);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // サブリソースのエラーは無視
            if (request.isForMainFrame()) {
                // Errors on sub-resources such as images are ignored; only a failed main page
                // shows the dialog.
                showLoadError(error.getErrorCode(), request.getUrl().toString());
            }
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            Logger.logDebug(TAG, new StringBuffer("URL:").append(request.getUrl()).toString());

            if (request.getUrl() != null) {
                // Checks every main-frame request. When certCheckAll is on, it also checks
                // http/https sub-resource URLs for which containsHost does not yet return true.
                if ((certCheckAll && ("http".equals(request.getUrl().getScheme()) || "https".equals(request.getUrl().getScheme()))
                        && !request.isForMainFrame() && !AppSettings.getInstance().containsHost(request.getUrl().toString()))
                        || request.isForMainFrame()) {

                    boolean passed = checkSslCert(view, request.getUrl().toString());
                    if (!passed) {
                        // A failed check returns an empty text/plain body, so the WebView gets no
                        // content for that request.
                        ByteArrayInputStream inStream = new ByteArrayInputStream("".getBytes());
                        return new WebResourceResponse("text/plain", "utf-8", inStream);

                    } else {
                        if (certCheckAll && !request.isForMainFrame()) {
                            // Records the passing sub-resource URL with addHost, so requests that
                            // containsHost then recognizes skip the check.
                            AppSettings.getInstance().addHost(request.getUrl().toString());
                        }
                    }
                }
            }
            // Returning null lets the WebView fetch the resource normally.
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Before API 21 the request has no main-frame flag. isPendingUrl, fed by setPendingUrl
            // in handleUrlLoading, decides which URL counts as the page being opened.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Uri uri = Uri.parse(url);
                    boolean isPendingUrl = isPendingUrl(url);

                    if ((certCheckAll && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && !isPendingUrl && !AppSettings.getInstance().containsHost(url)) || isPendingUrl) {
                        boolean passed = checkSslCert(view, url);

                        if (!passed) {
                            ByteArrayInputStream inStream = new ByteArrayInputStream("".getBytes());
                            return new WebResourceResponse("text/plain", "utf-8", inStream);

                        } else {
                            if (certCheckAll && !isPendingUrl) {
                                AppSettings.getInstance().addHost(url);
                            }
                        }
                    }
                } catch (Exception e) {
                    //skip
                }

            }
            return null;
        }

    }

    /**
     * Returns true to cancel the WebView's own load and false to let it proceed. A null URL is
     * cancelled.
     */
    private boolean handleUrlLoading(String url) {
        if (AppSettings.DEBUG) {
            Logger.logEnter(url);
        }

        if (url != null) {
            // Recorded before branching so the pre-API-21 request interceptor treats this URL as
            // the main page when it arrives.
            setPendingUrl(url);
            Uri uri = Uri.parse(url);

            // iDフレームワークのschemeで、ID連携フラグがtrueの場合に呼び出された場合は
            // 外部連携アプリを開く
            if ("true".equals(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("dlogin_colaboration_flg"))
                    && "idmanager".equals(uri.getScheme())) {

                // The idmanager scheme goes to the external app only while dlogin_colaboration_flg
                // is "true". Otherwise it falls through to the other branches.
                return startIdManagerApp(url);
            } else if (isPdfWhiteListed(uri)) {
                // Wraps the PDF URL, fully percent-encoded by Uri.encode (':' becomes %3A, '/'
                // becomes %2F), into a document viewer page's query parameter, so the WebView
                // shows the PDF instead of downloading it.
                final String viewerUrl = new StringBuffer("https://docs.google.com/viewer?url=").append(Uri.encode(url)).toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug(TAG, new StringBuffer("Load PDF file: ").append(viewerUrl).toString());
                        // The viewer URL becomes the pending URL too, so its main-frame request
                        // also goes through the certificate check before API 21.
                        setPendingUrl(viewerUrl);
                        webView.loadUrl(viewerUrl);
                    }
                });
                // Cancels the original PDF navigation; the viewer load queued above replaces it.
                return true;
            } else {
                return handleUrlLoading(url, BaseActivity2.OpenType.TYPE_WEBVIEW, webView);
            }
        }
        return true;
    }


    /**
     * Backs the menu ListView. Rows keep the order addItem was called in, and the item id is the
     * row position.
     */
    public class MenuAdapter extends BaseAdapter {
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();

        public void addItem(MenuItem item) {
            items.add(item);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            // Reuses the recycled row when one is given and inflates list_item only otherwise.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(WebViewActivity2.this);
                view = inflater.inflate(R.layout.list_item, viewGroup, false);
            }

            MenuItem menuItem = items.get(i);
            if (menuItem != null){

                // A null or empty text leaves the row's existing text unchanged.
                if (menuItem.text != null && menuItem.text.length() != 0) {
                    TextView text = (TextView) view.findViewById(R.id.list_item_text);
                    text.setText(menuItem.text);
                }


                // Shows the icon only when the item has a drawable id other than 0 and
                // menu_list_item_icon_show_flg is "true"; otherwise the icon view is set to GONE.
                if (menuItem.iconRes != 0 && "true".equals(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("menu_list_item_icon_show_flg"))) {
                    ImageView icon = (ImageView) view.findViewById(R.id.list_item_icon);
                    icon.setImageDrawable(getResources().getDrawable(menuItem.iconRes));
                }else{
                    ImageView icon = (ImageView) view.findViewById(R.id.list_item_icon);
                    icon.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * One menu row: a drawable resource id (0 means none) and its label.
     */
    private class MenuItem {
        private int iconRes;
        private String text;

        MenuItem(int iconRes, String text) {
            this.iconRes = iconRes;
            this.text = text;
        }
    }


    /**
     * Webviewのロードエラーメッセージを表示する
     */
    private void showLoadError(int errorCode, String failingUrl) {

        Logger.logDebug(TAG, "onReceivedError errorCode:" + errorCode + " failingUrl:" + failingUrl);

        // KitKat keeps the failing URL because its retry reloads that URL directly instead of
        // calling webView.reload().
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            lastFailedUrl = failingUrl;
        }


        // errorDialogShowing allows one error dialog at a time. Errors that come in while it is open
        // are only logged. Both buttons clear the flag.
        if (!errorDialogShowing) {
            errorDialogShowing = true;
            String title;
            String body;
            String negativeBtn;
            String positiveBtn;

            // No connection selects the out-of-range wording; a network error while connected
            // selects the network-error wording.
            if (!AppUtils.isNetworkConnected(baseContext)) {
                title = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_title");
                body = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_body");
                negativeBtn = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_negative_btn");
                positiveBtn = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_positive_btn");
            } else {
                title = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_title");
                body = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_body");
                negativeBtn = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_negative_btn");
                positiveBtn = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_positive_btn");
            }

            ConfirmDialogListener listener = new ConfirmDialogListener() {
                @Override
                public boolean onPositive(DialogInterface dialog) {
                    // The retry goes through runOnUiThread because it touches the WebView from
                    // inside the dialog callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 通常のリロード
                            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                                webView.reload();
                            }
                            else {
                                // Android 4.4ではエラーが発生したURLを再度読み込ませる
                                webView.loadUrl(lastFailedUrl);
                            }
                        }
                    });
                    // Cleared after the retry is posted, so a new error from the retried load can
                    // open a fresh dialog.
                    errorDialogShowing = false;
                    return true;
                }

                @Override
                public boolean onNegative(DialogInterface dialog) {
                    errorDialogShowing = false;
                    return true;
                }
            };
            showAlertDialog(baseContext, title, body, negativeBtn, positiveBtn, listener);

        }
    }

    /**
     * メニューの表示・非表示を切り替える
     * @param animate true：アニメーションを行う
     */
    private void toggleMenu(boolean animate) {
        // Any state other than INVISIBLE, including GONE, takes the hiding branch.
        if (View.INVISIBLE == menuLayout.getVisibility()) {
            menuLayout.setVisibility(View.VISIBLE);
            menuButton.setSelected(true);
            dimmerView.setVisibility(View.VISIBLE);

            // Both animations are null unless alignMenuView set them up for LEFT or RIGHT; with
            // CENTER, or a mode other than those, the menu shows without animation.
            if (animate && showMenuAnimation != null) {
                // 200 ms slide, using the offsets alignMenuView computed from screen density.
                showMenuAnimation.setDuration(200);
                menuLayout.startAnimation(showMenuAnimation);
            }

            // 解析イベント送信（メニュー表示）
            String gaCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("ga_da_category_menu_click");
            String gaAction = "";
            String gaLabel = "";
            int gaValue = 0;
            String faCategory = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("fa_da_event_menu_click");
            String faAction = "";
            String faLabel = "";
            int faValue = 0;

            AnalyticsApplication.sendEventWithValue(baseContext, gaCategory, gaAction, gaLabel, gaValue, faCategory, faAction, faLabel, faValue);

            Logger.logDebug(TAG, "Open Menu List.");
        } else {
            menuLayout.setVisibility(View.INVISIBLE);
            menuButton.setSelected(false);
            // Also clears the pressed state that the menu button's click handler set.
            menuButton.setPressed(false);
            dimmerView.setVisibility(View.INVISIBLE);

            if (animate && hideMenuAnimation != null) {
                hideMenuAnimation.setDuration(200);
                menuLayout.startAnimation(hideMenuAnimation);
            }

            Logger.logDebug(TAG, "Close Menu List.");
        }
    }

    /**
     * ヘッダを設定する
     */
    private void setupHeader() {


        Logger.logEnter();
        ImageButton serviceLogoButton = (ImageButton)findViewById(R.id.header_service_logo);
        // サービスロゴの表示設定を反映
        String displayPosition = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("service_logo_display");
        // Pushes the logo 8 dp in from the side it is aligned to. The menu button below gets no
        // margin.
        alignHeaderButton(displayPosition, serviceLogoButton, 8);

        serviceLogoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Load URl
                String url = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_header_top_server");
                loadUrlIfUnhandled(url, BaseActivity2.OpenType.TYPE_WEBVIEW, webView);
            }
        });

        menuButton = (ImageButton)findViewById(R.id.header_menu_icon);
        // メニューの表示設定を反映
        menuDisplayMode = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("menu_display");
        alignHeaderButton(menuDisplayMode, menuButton, 0);

        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pressed is set by hand and cleared by toggleMenu when the menu hides, so the
                // button looks held while the menu is open.
                menuButton.setPressed(true);
                toggleMenu(true);
            }
        });

        // Assigned here, before onCreate passes progressBar to configureWebView.
        progressBar = (ProgressBar)findViewById(R.id.header_progressBar);

    }

    /**
     * Maps a mode string to a code and then applies it. LEFT and RIGHT add the margin on that
     * side, CENTER centres, DISABLE hides, and any other value keeps the current rules. The mode
     * must be non-null, because switching on a String dereferences it.
     */
    private void alignHeaderButton(String aligntMode, ImageButton imge, int Mergin) {
        Logger.logEnter(aligntMode);
        if(imge == null) {
            Logger.logError(TAG, "ImageButton is null.");
            return;
        }

        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) imge.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to px, rounding to the nearest pixel. For example, 8 dp at density 2.0 is
        // 8*2+0.5 = 16.5, truncated to 16 px; at density 1.5 it gives 12.5, truncated to 12.
        int mergin = (int)(Mergin * density + 0.5f);
        int alignment = -1;

        switch (aligntMode) {
            case "LEFT":
                alignment=1;
                break;
            case "RIGHT":
                alignment=2;
                break;
            case "CENTER":
                alignment=3;
                break;
            case "DISABLE":
                alignment=0;
                break;
        }

        switch (alignment) {
            case 0:
                imge.setVisibility(View.INVISIBLE);
                break;
            case 1:
                layoutParam.setMargins(mergin, 0, 0, 0);
                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 2:
                layoutParam.setMargins(0, 0, mergin, 0);
                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 3:
                layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            default:
                break;
        }

        // Reapplied in every case, DISABLE and unknown modes included, so the view requests a new
        // layout.
        imge.setLayoutParams(layoutParam);
    }

    /**
     * メニューを設定する
     */
    private void setupMenu() {
        Logger.logEnter();

        dimmerView = new TextView(baseContext);
        // An alpha of 38 of 255 (about 15%) black overlay. It covers the screen behind the menu,
        // and tapping it closes the menu.
        dimmerView.setBackgroundColor(Color.argb(38,0,0,0));
        addContentView(dimmerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dimmerView.setVisibility(View.INVISIBLE);

        dimmerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    toggleMenu(true);
                }
            }
        });


        // Inflated with no parent and added as a separate full-screen content view, so the menu
        // draws above the WebView layout.
        View layout = getLayoutInflater().inflate(R.layout.menu_list, null);
        menuLayout = (LinearLayout)layout.findViewById(R.id.menu_list);
        // Runs before addContentView, so the list's layout params come from inflation. It also
        // builds the slide animations that toggleMenu uses.
        alignMenuView(menuDisplayMode, menuLayout, 0, 0);

        addContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        menuLayout.setVisibility(View.INVISIBLE);

        MenuAdapter adapter = new MenuAdapter();

        // FULL makes the list fill the height, and ADJUST sizes it to its rows with a rounded
        // background and elevation. Any other value returns below, leaving the list without items,
        // adapter or click handler.
        String menuSize = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("menu_size");
        Logger.logDebug(TAG, "Menu Size is " + menuSize);

        String str_menu_list_item_1 = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_list_item_1");
        String str_menu_list_item_2 = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_list_item_2");
        String str_menu_list_item_3 = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_list_item_3");
        String str_menu_list_item_4 = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_list_item_4");
        String str_menu_list_item_5 = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_list_item_5");
        String str_menu_list_item_6 = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_list_item_6");
        String str_menu_list_item_7 = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_menu_list_item_7");

        if ("FULL".equals(menuSize)) {
            menuLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        } else if ("ADJUST".equals(menuSize)) {
            menuLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            Drawable drawable;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                drawable = getResources().getDrawable(R.drawable.menu_list_corners);
            } else {
                drawable = getDrawable(R.drawable.menu_list_corners);
            }

            menuLayout.setBackground(drawable);

            // Elevation exists only from API 21.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
                float elevation = getResources().getDimension(R.dimen.menu_list_elevation);
                menuLayout.setElevation(elevation);
            }
        } else {
            return;
        }

        // Allow click to window but not to close menu when touching
        menuLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        // Each wording entry adds a row only when it is non-empty, so rows stay in key order with
        // gaps closed up.
        if (!"".equals(str_menu_list_item_1) && str_menu_list_item_1 != null) {
            adapter.addItem(new MenuItem(R.drawable.icn_menu_list_item1, str_menu_list_item_1));
        }
        if (!"".equals(str_menu_list_item_2) && str_menu_list_item_2 != null) {
            adapter.addItem(new MenuItem(R.drawable.icn_menu_list_item2, str_menu_list_item_2));
        }
        if (!"".equals(str_menu_list_item_3) && str_menu_list_item_3 != null) {
            adapter.addItem(new MenuItem(R.drawable.icn_menu_list_item3, str_menu_list_item_3));
        }
        if (!"".equals(str_menu_list_item_4) && str_menu_list_item_4 != null) {
            adapter.addItem(new MenuItem(R.drawable.icn_menu_list_item4, str_menu_list_item_4));
        }
        if (!"".equals(str_menu_list_item_5) && str_menu_list_item_5 != null) {
            adapter.addItem(new MenuItem(R.drawable.icn_menu_list_item5, str_menu_list_item_5));
        }
        if (!"".equals(str_menu_list_item_6) && str_menu_list_item_6 != null) {
            adapter.addItem(new MenuItem(R.drawable.icn_menu_list_item6, str_menu_list_item_6));
        }
        if (!"".equals(str_menu_list_item_7) && str_menu_list_item_7 != null) {
            adapter.addItem(new MenuItem(R.drawable.icn_menu_list_item7, str_menu_list_item_7));
        }


        ListView listView = (ListView)menuLayout.findViewById(R.id.menu_list_listview);
        listView.setAdapter(adapter);

        // When the background and section-line colours are equal, the divider is removed along
        // with its height, so no blank gap is left between rows.
        if(AppSettings.getInstance().getProvider().getSection("ColorInfo").getInt("clr_menu_list_background") ==
                AppSettings.getInstance().getProvider().getSection("ColorInfo").getInt("clr_menu_list_section_line")) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private final HashMap<Integer, String> urlKeys = new HashMap<>();

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

                // Maps the clicked row position 0 to 6 to the URL key numbered position+1. The map
                // is filled on each click with the same entries.
                urlKeys.put(0, "url_menu_list_item_1");
                urlKeys.put(1, "url_menu_list_item_2");
                urlKeys.put(2, "url_menu_list_item_3");
                urlKeys.put(3, "url_menu_list_item_4");
                urlKeys.put(4, "url_menu_list_item_5");
                urlKeys.put(5, "url_menu_list_item_6");
                urlKeys.put(6, "url_menu_list_item_7");

                // A position outside 0 to 6 looks up a null key.
                String url = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString(urlKeys.get(index));

                if (!"".equals(url) && url != null) {

                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    Intent intent;

                    // The URL's scheme selects the action. reload, pushinfo, terms and appinfo are
                    // handled in the app, and any other scheme is loaded as a page. The URL must
                    // have a scheme, since the switch dereferences it.
                    switch (scheme) {
                        case "reload":
                            Logger.logDebug(TAG, "Menu list item is reload.");
                            toggleMenu(true);
                            // On KitKat a non-http(s) page is replaced by lastPageUrl, or by the
                            // home URL when nothing was recorded. An http(s) page is reloaded by
                            // loading its own URL again. Other versions call webView.reload().
                            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                Uri webViewUri = Uri.parse(webView.getUrl());
                                String webViewScheme = webViewUri.getScheme();
                                // WebViewでHttpsかHttp以外のScheme(AndroidのみCustomScheme可)を読み込んでいる場合は最後に読み込んでいたhttp/httpsをリロードする
                                if (!"http".equals(webViewScheme) && !"https".equals(webViewScheme)) {
                                    if(lastPageUrl != null) {
                                        webView.loadUrl(lastPageUrl);
                                    }
                                    else {
                                        // lastPageUrlが空の場合はHomeを読み込む
                                        String homeUrl = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
                                        webView.loadUrl(homeUrl);
                                    }
                                }
                                // Android 4.4では現在のURLを読み込みなおす
                                else {
                                    webView.loadUrl(webView.getUrl());
                                }
                            }
                            else {
                                webView.reload();
                            }
                            break;
                        case "pushinfo":
                            Logger.logDebug(TAG, "Menu list item is push setting.");
                            // Closes without animation because a new activity opens right after.
                            toggleMenu(false);
                            intent = new Intent(baseContext, ((AnalyticsApplication)getApplication()).getActivityClass("ActivityPushSetting"));
                            intent.putExtra("SelectedMenu", "pushinfo");
                            Logger.logDebug(TAG, "Change Activity: PackagePushSettingActivity.");
                            startActivitySafely(intent);
                            break;
                        case "terms":
                            Logger.logDebug(TAG, "Menu list item is terms.");
                            toggleMenu(false);
                            intent = new Intent(baseContext, ((AnalyticsApplication)getApplication()).getActivityClass("ActivityTerms"));
                            intent.putExtra("SelectedMenu", "terms");
                            intent.putExtra("TermsState", 1);
                            Logger.logDebug(TAG, "Change Activity: PackageTermsActivity.");
                            startActivitySafely(intent);
                            break;
                        case "appinfo":
                            Logger.logDebug(TAG, "Menu list item is application info.");
                            toggleMenu(false);
                            intent = new Intent(baseContext, ((AnalyticsApplication)getApplication()).getActivityClass("ActivityAppInfo"));
                            intent.putExtra("SelectedMenu", "appinfo");
                            Logger.logDebug(TAG, "Change Activity: PackageAppInfoActivity.");
                            startActivitySafely(intent);
                            break;
                        default:
                            Logger.logDebug(TAG, "Load Url.");
                            toggleMenu(false);
                            // Load URl
                            loadUrlIfUnhandled(uri.toString(), BaseActivity2.OpenType.TYPE_WEBVIEW, webView);
                    }
                }
                else {
                    // An empty or missing URL for the row just closes the menu.
                    toggleMenu(true);
                }
            }
        });
    }


    /**
     * メニューの表示位置を設定する。
     */
    private void alignMenuView(String aligntMode, View view, int marginLeftDp, int marginTopDp) {
        // Same mode mapping as alignHeaderButton, but LEFT and RIGHT also build the show and hide
        // slides. CENTER, DISABLE and unknown modes leave both animations null.
        Logger.logEnter(aligntMode);
        if(view == null) {
            Logger.logError(TAG, "view is null.");
            return;
        }

        int alignment = -1;

        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) view.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;

        int marignLeft = (int)(marginLeftDp * density + 0.5f);
        int marignTop = (int)(marginTopDp * density + 0.5f);

        switch (aligntMode) {
            case "LEFT":
                alignment=1;
                break;
            case "RIGHT":
                alignment=2;
                break;
            case "CENTER":
                alignment=3;
                break;
            case "DISABLE":
                alignment=0;
                break;
        }

        switch (alignment) {
            case 0:
                view.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // For RIGHT the marginLeftDp value is used as the right margin.
                layoutParam.setMargins(marignLeft, marignTop, 0, 0);
                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // Slides 240 dp from off the left edge. At density 3.0, -240*3+0.5 = -719.5, cast
                // to -719 px; RIGHT's positive offset gives 720 px.
                showMenuAnimation = new TranslateAnimation((int)(-240 * density + 0.5f), 0, 0, 0);
                hideMenuAnimation = new TranslateAnimation(0, (int)(-240 * density + 0.5f), 0, 0);
                break;
            case 2:
                layoutParam.setMargins(0, marignTop, marignLeft, 0);
                layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                showMenuAnimation = new TranslateAnimation((int)(240 * density + 0.5f), 0, 0, 0);
                hideMenuAnimation = new TranslateAnimation(0, (int)(240 * density + 0.5f), 0, 0);
                break;
            case 3:
                layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            default:
                break;
        }

        view.setLayoutParams(layoutParam);
    }

    /**
     * クッキーをクリアする
     */
    public synchronized void clearCookies() {
        // Synchronized, so concurrent calls from the receiver and onCreate run one after another.
        Logger.logEnter();

        Logger.logDebug(TAG, "clear cookie befor:");
        logCookies();
        // API 21+ removes all cookies and flushes to storage. Older levels drive CookieSyncManager
        // and then remove all cookies and session cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            //以下、API20まで互換を保つためのコード
            CookieSyncManager syncManager = CookieSyncManager.createInstance(baseContext);
            syncManager.startSync();

            syncManager.stopSync();
            syncManager.sync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
        }
        Logger.logDebug(TAG, "clear cookie after:");
        logCookies();
        // Also clears the stored auth cookie and the one-shot wipe flag checked in onCreate, so
        // the wipe does not repeat on the next launch.
        PreferenceUtils.putString(baseContext, "authCookie", "");
        PreferenceUtils.putBoolean(baseContext, "deteleHistoryAndCookie", false);



    }

    /**
     * Logs only in debug builds, and only the cookies for the home top URL, as a before-and-after
     * snapshot around clearCookies.
     */
    private synchronized void logCookies() {
        if (AppSettings.DEBUG) {
            final String topServerURL = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
            final String message = CookieManager.getInstance().getCookie(topServerURL);
            Logger.logDebug(TAG, message);
        }
    }
}
