/*
 * Shows the URL from the launching intent's url extra in a WebView and checks certificates with
 * OcspCertChecker before requests load. Depending on the cert_check setting, either every http or
 * https request is checked or only main-frame requests are. A failed check stops loading and
 * answers the request with an empty body. Below LOLLIPOP, where only the string-based intercept
 * runs, pendingUrl records the most recent navigation so that its next intercept is checked. The
 * header logo is placed from a setting, and tapping the footer finishes the activity.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.nttdocomo.dshopping.R;

import java.io.ByteArrayInputStream;

import app.ocsp.check.OcspCertChecker;
import app.settings.store.AppSettings;
import app.webview.util.Logger;

/**
 * デフォルト店アプリアプリケーションアクリビティ画面クラス
 * 詳細画面　WebViewクラス
 *
 */
public class PackageDetailActivity extends BaseActivity {
    /**
     * TAG
     */
    private static final String TAG = PackageDetailActivity.class.getSimpleName();

    /**
     * 詳細表示用のWebView
     */
    private WebView    webView = null;

    /**
     * 開くURL
     */
    private String pendingUrl;

    /**
     * {@link OcspCertChecker}
     */
    private OcspCertChecker certChecker;

    /**
     * すべてのURLのSSL証明書のチェックフラグ
     */
    private boolean checkAllCerts = true;

    /**
     * 読み込むURLを保持する。
     * @param url URL
     * @return 常に false（WebViewで読み込む）
     */
    private boolean handleUrlLoading(final String url)
    {
        // Records the URL so the next intercept that starts with it is treated as the page load;
        // returning false lets the WebView navigate by itself.
        setPendingUrl(url);
        return false;
    }

    /**
     * URLが要求されたものかを判断し、Pendingを処分する
     * @param url URL
     * @return true:予期したURL false:予期しないURL
     */
    private boolean matchesPendingUrl(final String url)
    {
        boolean result = false;

        // The pending URL is used up on the first test and cleared whether or not it matches, so
        // only one intercept per navigation is compared with it. The match is by prefix: a pending
        // "a/b" matches "a/b?x=1".
        if (this.pendingUrl != null) {
            result = url.startsWith(this.pendingUrl);
            this.pendingUrl = null;
        }

        return result;
    }

    /**
     * WebViewページ
     */
    @Override
    protected  void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Logger.logEnter();

        if(redirectToStartUpIfNeeded()) { return; }

        // レイアウト読み込み
        setContentView(R.layout.activity_package_app_detail);

        // サービスロゴ表示
        setupServiceLogo();

        // フッター押下で画面を閉じる
        bindFooterClick();

        //------------------------------------------------------------------------------
        //  証明書チェック
        //------------------------------------------------------------------------------
        certChecker = new OcspCertChecker(this);
        // Any value other than exactly "ALL" (case-sensitive) limits checking to main-frame
        // requests; a missing key would throw here if getString returns null.
        checkAllCerts = AppSettings.getInstance().getProvider()
                                     .getSection("ApplicationSettingInfo")
                                     .getString("cert_check").equals("ALL");


        //------------------------------------------------------------------------------
        //  画面初期化
        //------------------------------------------------------------------------------
        this.webView = (WebView)findViewById(R.id.activity_package_app_detail_webview);
        // WebView#clearCache を使ってWebViewのキャッシュを削除
        this.webView.clearCache(true);
        //WebViewのテキストサイズを変更しない
        this.webView.getSettings().setTextZoom(100);

        //------------------------------------------------------------------------------
        //  JavaScript有効化
        //------------------------------------------------------------------------------
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Interception callbacks run off the UI thread, which is why checkCert stops loading
        // through runOnUiThread.
        this.webView.setWebViewClient(new WebViewClient() {

            /**
             * WebViewページ読み込み処理（引数に応じて）
             * @param view WebView
             * @param request WebResourceRequest
             * @return 証明書チェック失敗時は空のレスポンス、それ以外は null
             */
            @SuppressLint("NewApi")
			@Override
            public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                              final WebResourceRequest request) {

                // A request is checked when checkAllCerts is on and its scheme is http or https,
                // or when it is a main-frame request, whatever the setting. For example, with
                // cert_check other than ALL, an image on the page passes unchecked while the page
                // itself is checked.
                if (request.getUrl()  != null
                     && ((checkAllCerts
                     && ("http" .equals(request.getUrl().getScheme()) ||
                         "https".equals(request.getUrl().getScheme())))
                    || (request.isForMainFrame()))) {

                    // A failed check answers an empty body, so WebView does not fetch the request.
                    if (!checkCert(view, request.getUrl().toString())) {
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                    }
                }

                return null;
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

                // This overload only acts below LOLLIPOP, where the WebResourceRequest overload is
                // never called; on newer levels it returns null without checking.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        final Uri uri = Uri.parse(url);

                        // With no isForMainFrame at this level, a match against pendingUrl takes
                        // the place of the main-frame test.
                        if ((checkAllCerts
                                    && ("http" .equals(uri.getScheme()) ||
                                         "https".equals(uri.getScheme())))
                                || matchesPendingUrl(url)) {

                            // for compatibility
                            if (!checkCert(view, url)) {
                                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                            }
                        }

                    } catch (Exception e) {
                        // 無視
                    }
                }

                // null lets WebView fetch normally; content is supplied only to block a failed check.
                return null;
            }

            /**
             * 読み込むURLを保持する。
             * @param view WebView
             * @param request WebResourceRequest
             * @return true:読み込みを中断 false:WebViewで読み込む
             */
            @SuppressLint("NewApi")
			@Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    final WebResourceRequest request) {

                // Every navigation is recorded as pending and then loaded by the WebView itself.
                return handleUrlLoading(request.getUrl().toString());
            }

            /**
             * @param view WebView
             * @param url URL
             * @return true:読み込みを中断 false:WebViewで読み込む
             */
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean result = false;

                // From N on, the WebResourceRequest overload records the URL, so this one only
                // records it below N.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    result = handleUrlLoading(url);
                }

                return result;
            }

            /**
             * SSL証明書チェック処理
             * @param view WebView
             * @param url URL
             * @return true:チェック成功 false:チェック失敗または失効
             */
            private boolean checkCert(final WebView view, final String url) {
                Logger.logDebug(TAG, new StringBuffer("Check SSL Cert start url = ")
                                                       .append(url).toString());

                // A false result covers both a failed check and a revoked certificate. Loading is
                // stopped, and the caller then returns the empty response.
                if (!certChecker.checkOcsp(url)) {
                    Logger.logDebug(TAG, "Cert is check failed or revoked");
                    stopLoadingSafely(view);
                    return false;
                }
                return true;
            }

            /**
             * WebView の読み込みを停止する。
             * @param view WebView
             */
            private void stopLoadingSafely(final WebView view) {
                // WebView methods must be called on the UI thread, while the intercept that calls
                // this runs on another thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        webView.stopLoading();
                    }
                });
            }

        });

        // Intent から URL を取得
        final Intent intent = getIntent();
        final String url = intent.getStringExtra("url");

        // urlを使うので、先にセットされるようにする
        setPendingUrl(url);

        // The pending URL was set just above, so below LOLLIPOP the first intercept of this page
        // matches it and is checked.
        this.webView.loadUrl(url);
    }

    /**
     * 戻るボタン処理
     */
    private void bindFooterClick() {
        final RelativeLayout footerArea = (RelativeLayout) findViewById(R.id.activity_package_app_detail_footer);
        footerArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finishSafely();
            }
        });
    }

    /**
     * サービスロゴ表示処理
     */
    private void setupServiceLogo() {
        Logger.logEnter();
        ImageButton imagebutton = (ImageButton)findViewById(R.id.header_no_menu_service_logo);
        String postion = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo")
                .getString("service_logo_display");
        // The 8 is a padding in dp, which applyLogoPosition converts to pixels.
        applyLogoPosition(postion, imagebutton, 8);
    }

    /**
     * ロゴ配置設定変更
     * @param postion ロゴ配置
     * @param imagebutton ロゴImageButton
     * @param padding_size パディングサイズ(dp)
     */
    private void applyLogoPosition(String postion, ImageButton imagebutton, int padding_size){
        Logger.logEnter(postion);

        if(imagebutton == null){
            Logger.logError(TAG, "ImageButton is null.");
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imagebutton.getLayoutParams();
        float d = getResources().getDisplayMetrics().density;
        // Rounds dp to whole pixels; for example, 8 dp at density 2.0 gives (int)(16 + 0.5) = 16
        // px, and at 1.5 it gives 12 px.
        int padding_in_px = (int)(padding_size * d + 0.5f);

        // A null setting makes this String switch throw NullPointerException. Any unknown value
        // leaves the params unchanged. DISABLE uses INVISIBLE, so the logo keeps its space in the
        // layout.
        switch(postion){
            case "LEFT":
                params.setMargins(padding_in_px, 0, 0, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case "CENTER":
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case "RIGHT":
                params.setMargins(0, 0, padding_in_px, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case "DISABLE":
                imagebutton.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // Setting the params again makes the added rules and margins take effect.
        imagebutton.setLayoutParams(params);
    }

    /**
     * 遅延処理 URLをセットする。
     * @param url URL
     */
    private void setPendingUrl(final String url) {
        // matchesPendingUrl clears this again after its first test.
        this.pendingUrl = url;
    }
}
