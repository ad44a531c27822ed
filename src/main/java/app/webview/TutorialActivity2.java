/*
 * Shows a tutorial page from the app's assets in a WebView and, when the page asks to end, moves
 * the user on. handleUrl watches navigations for one marker URL and calls finishTutorial. If the
 * accepted terms version is out of date, finishTutorial opens the terms screen. Otherwise it marks
 * the app as launched, sends any pending push open notification, resets the stored launch info and
 * starts the login lead or main web screen. A start link does the same, and an agree button reuses
 * the terms screen's acceptance flow.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nttdocomo.dshopping.R;

import app.analytics.base.AnalyticsApplication;
import app.push.OpenNotificationService;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.AppUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

public class TutorialActivity2 extends BaseActivity {
    private static final String logTag = TutorialActivity2.class.getSimpleName();

    // webview
    private WebView webView = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.logEnter();

        // Stops here when redirectToStartUpIfNeeded reports that it has taken over, so no layout
        // or WebView is set up.
        if (redirectToStartUpIfNeeded()) {
            return;
        }

        // レイアウト
        setContentView(R.layout.activity_package_tutorial);

        setupViews();

        // WebViewの設定
        webView = (WebView) findViewById(R.id.activity_package_tutorial_webview);

        // キャッシュ、文字サイズ、JavaScriptの設定
        webView.clearCache(true);
        // Text zoom is fixed at 100 percent so the page keeps its own sizing, and JavaScript is
        // enabled for the page's scripts.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);

        // イベントリスナの登録
        webView.setWebViewClient(new WebViewClient() {

            // On API 24 and above, WebView calls this overload with a WebResourceRequest.
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(@SuppressWarnings("hiding") WebView view, String url) {
                // Only older platforms use this overload; on API 24 and above it returns false, so
                // the request overload is the only handler.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    return handleUrl(url);
                }
                return false;
            }
        });

        webView.getSettings().setAllowFileAccessFromFileURLs(true);

        // チュートリアル画面を読み込むWebView
        webView.loadUrl("file:///android_asset/www/index.html");
    }

    /**
     * WebからのURLリクエストに対する処理
     *
     * @param url String
     * @return boolean true:アプリ側で処理した false:WebViewで読み込む
     */
    private boolean handleUrl(String url) {

        Logger.logDebug(logTag, "shouldOverrideUrlLoading url:" + url);
        // はじめる押下
        if ("tutorial://end".equals(url)) {
            // Returning true stops the WebView from trying to load the marker URL itself.
            finishTutorial();
            return true;
        } else {
            return false;
        }
    }

    /**
     * チュートリアル終了
     */
    private void finishTutorial() {
        String acceptance = PreferenceUtils.getString(baseContext, "acceptanceVersion");
        // 規約確認済みフラグの判定
        Intent intent;
        // When the stored version differs, only the terms screen opens; launchFlg, push handling
        // and the info reset are left to the terms acceptance.
        if (AppUtils.isAcceptanceVersionChanged(acceptance)) {
            // 規約を更新
            Class<?> cls = ((AnalyticsApplication) getApplication()).getActivityClass("ActivityTerms");
            intent = new Intent(baseContext, cls);
        } else {
            // 起動済みのフラグを保存
            PreferenceUtils.putBoolean(baseContext, "launchFlg", true);
            // The login lead screen appears only when the setting is exactly the string true.
            if ("true".equals(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("dlogin_display_flg"))) {
                Class<?> activityLoginLeading = ((AnalyticsApplication) getApplication()).getActivityClass("ActivityLoginLeading");
                intent = new Intent(baseContext, activityLoginLeading);
            } else {
                // トップへ
                Class<?> cls = ((AnalyticsApplication) getApplication()).getActivityClass("ActivityWebView");
                intent = new Intent(baseContext, cls);
            }

            // プッシュ起動の場合はOpen通知送信サービスを起動
            ConfigValues info = AppSettings.getInstance().getInfo();

            // Push data saved at launch is sent once here, and the info is then reset to a normal
            // launch so later reads do not send it again.
            if ("launchPush".equals(info.launchKind)) {
                Class<?> clsOpen = ((AnalyticsApplication) getApplication()).getServiceClass("ServiceOpenNotification");
                Intent openIntent = new Intent(this, clsOpen);
                openIntent.putExtra("PushMessageID", info.pushMessageId);
                openIntent.putExtra("PushReceivedTime", info.pushReceivedTime);
                openIntent.putExtra("PushOpenTime", info.pushOpenTime);
                OpenNotificationService.enqueueOpenNotification(baseContext, openIntent);
            }

            // 通常起動時のURLを設定値に再セット
            info.launchKind = "launchNormal";
            info.launchUrl = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
            AppSettings.getInstance().setInfo(info);

            // 利用規約合意後にサイト情報更新
            ((AnalyticsApplication) getApplication()).reportSiteInfo();
        }

        startActivityAndFinish(intent);
    }

    /**
     * チュートリアル画面設定
     */
    private void setupViews() {
        // 次へ
        TextView startView = (TextView) findViewById(R.id.activity_package_tutorial_next_terms_text);
        SpannableString text = new SpannableString(AppSettings.getInstance().getProvider().getSection("WordingInfo").getString(
                "str_tutorial_start_term"));
        // The underline covers the whole wording, from index 0 to its length.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        startView.setText(text);

        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishTutorial();
            }
        });

        // 同意
        findViewById(R.id.activity_package_terms_agreement_button).setOnClickListener(new View.OnClickListener() {
            // acceptAndLaunch casts its context to BaseActivity, which this activity extends.
            @Override
            public void onClick(View view) {
                // 次の画面へ遷移させる
                TermsActivity2.acceptAndLaunch(TutorialActivity2.this);
            }
        });
    }
}
