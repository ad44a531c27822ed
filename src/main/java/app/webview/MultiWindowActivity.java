/*
 * Hosts a secondary WebView screen that opens with a raise animation and closes with the matching
 * close animation. onCreate builds the screen through setupWebView only for the multiple, menu,
 * push and scheme launch kinds. setupWebView loads the stored launch URL once and then clears it
 * from the saved settings. The WebViewClient sends navigation into handleUrl, which diverts the
 * id-manager scheme and whitelisted PDFs before handing off to the shared loader, and sends
 * main-frame load errors into the retry dialog of onLoadError. Request interception checks
 * certificates, a local broadcast closes the window when user data is deleted, and the back key
 * walks history before closing.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nttdocomo.dshopping.R;

import java.io.ByteArrayInputStream;

import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.AppUtils;
import app.webview.util.Logger;

public class MultiWindowActivity extends BaseActivity2 {
    private static final String TAG = MultiWindowActivity.class.getSimpleName();
    private WebView webView = null;
    private ProgressBar progressBar = null;
    /**
     * URL of the last failed load, recorded only on KitKat, where the retry button loads it again
     * with loadUrl; on other SDK levels the retry uses reload and this field is not read.
     */
    private String failingUrl = null;
    /**
     * Shared error path for both onReceivedError overloads. It shows at most one dialog at a time,
     * guarded by errorDialogShowing, and the positive button retries the load.
     */
    private void  onLoadError(int reason, String url) {
        Logger.logDebug(TAG,"onReceivedError errorCode:"+reason+" failingUrl:"+url);
        // On KitKat the failing URL is kept so the retry button can load it directly; other SDK
        // levels retry with reload().
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            failingUrl = url;
        }
        // The flag is set before the dialog is shown and cleared by either button, so errors that
        // arrive while a dialog is open are only logged.
        if(errorDialogShowing==false) {
            errorDialogShowing = true;
            String title;
            String body;
            String negative;
            String positive;

            // All four texts come from the WordingInfo section of the settings provider; with no
            // connection the out-of-range set is chosen, otherwise the generic network-error set.
            if (AppUtils.isNetworkConnected(baseContext) == false) {
                // network未接続の場合
                title = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_title");
                body = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_body");
                negative = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_negative_btn");
                positive = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_out_of_range_err_positive_btn");
            } else {
                title = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_title");
                body = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_body");
                negative = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_negative_btn");
                positive = AppSettings.getInstance().getProvider().getSection("WordingInfo").getString("str_dialog_network_err_positive_btn");
            }
            ConfirmDialogListener listener = new ConfirmDialogListener() {
                @Override
                public boolean onPositive(DialogInterface dialog) {
                    // The reload is posted to the UI thread because WebView methods must be called
                    // there; the flag is cleared right away, so a new failure from that reload can
                    // open a fresh dialog.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                                webView.loadUrl(failingUrl);
                            } else {
                                webView.reload();
                            }
                        }
                    });
                    errorDialogShowing =false;
                    return true;
                }

                @Override
                public boolean onNegative(DialogInterface dialog) {
                    errorDialogShowing = false;
                    return true;
                }
            };
            showAlertDialog(baseContext, title, body, negative, positive, listener);
        }
    }

   /*
    * UrlHandling
    *
    */
    private boolean handleUrl(String url) {

        if(AppSettings.DEBUG) {
            Logger.logEnter(url);
        }
        // A null URL is reported as handled (true), so the WebView cancels that navigation and
        // loads nothing.
        if (url == null) {
            return true;
        }
        // Each non-null URL is recorded as pending before any branch; the pre-Lollipop
        // interception path uses isPendingUrl to decide which request is the page itself and
        // always needs a certificate check.
        setPendingUrl(url);
        Uri uri =  Uri.parse(url);

        // The id-manager scheme goes to startIdManagerApp only when dlogin_colaboration_flg is
        // exactly the string "true"; otherwise such URLs fall through to the checks below.
        if("true".equals(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("dlogin_colaboration_flg"))) {
            if ("idmanager".equals(uri.getScheme())) {
                return startIdManagerApp(url);
            }
        }

        if(isPdfWhiteListed(uri)) {
            // Whitelisted PDFs open through a hosted document viewer that takes the whole original
            // URL as one encoded query value, so for example "a/b.pdf?x=1" is appended as
            // "a%2Fb.pdf%3Fx%3D1". The viewer URL is marked pending too, and returning true
            // cancels the original navigation.
            final String pdfUrl = new StringBuffer("https://docs.google.com/viewer?url=").append(Uri.encode(url)).toString();
            runOnUiThread (new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug(TAG,new StringBuffer("Load PDF file: ").append(pdfUrl).toString());
                    setPendingUrl(pdfUrl);
                    webView.loadUrl(pdfUrl);                }
            });
            return true;
        }

        // Every other URL goes to the shared handleUrlLoading with the multiple-window open type,
        // and its result tells the WebView whether to cancel the navigation.
        return handleUrlLoading(url, BaseActivity2.OpenType.TYPE_MULTIPLE_WINDOW, webView);
    }

    /*
    * Init Views
    *
    */
    private void setupHeader(){
        Logger.logEnter();
        // The close icon finishes the screen with the raise-close animation pair, the same exit
        // the back key uses when there is no history.
        ImageButton  imageButton = (ImageButton) findViewById(R.id.header_multiple_close_icon);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSafely();
                ((Activity) baseContext).overridePendingTransition(R.anim.activity_raise_close_enter, R.anim.activity_raise_close_exit);
            }
        });
        // The bar is looked up here so that setupWebView can pass it to configureWebView and the
        // page callbacks can show and hide it.
        progressBar = (ProgressBar) findViewById(R.id.header_multiple_progressBar);
    }

    /*
    * Init WebView
    *
    */
    private void setupWebView() {
        // The layout must be set first because setupHeader and the WebView lookup both find views
        // in it, and progressBar must exist before configureWebView receives it.
        setContentView(R.layout.activity_package_multiple);
        setupHeader();

        webView = (WebView)findViewById(R.id.activity_package_multiple_webview);
        configureWebView(this, webView, progressBar);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(AppSettings.DEBUG) {
                    Logger.logEnter(url);
                }
                // Cookies are synced both when a page starts and when it finishes; the bar is
                // shown in onPageStarted and hidden here, and the null checks cover a layout
                // without the bar.
                syncCookies(url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if(AppSettings.DEBUG) {
                    Logger.logDebug(TAG, "Cookie URL: "+url);
                    Logger.logDebug(TAG,"Cookie: " + CookieManager.getInstance().getCookie(url));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view,url,favicon);
                syncCookies(url);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (AppSettings.DEBUG) {
                    Logger.logDebug(TAG, "Cookie URL: " + url);
                    Logger.logDebug(TAG, "Cookie: " + CookieManager.getInstance().getCookie(url));
                }
            }

          @Override
          public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
            // The older overload reports only below M; from M on the request overload reports
            // errors, for the main frame only, so a failure reaches onLoadError once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                onLoadError(errorCode,failingUrl);
            }
          }
          @Override
          @SuppressLint("NewApi")
          public void onReceivedError(WebView view, WebResourceRequest request,
                                                WebResourceError error) {
            // M以降のジェネリック版、Mainflameのみでステータスコードの判別できる場合はcatchする
            if (request.isForMainFrame()) {
                onLoadError(error.getErrorCode(),request.getUrl().toString());
            }
          }
          @Override
          public void onReceivedHttpAuthRequest(WebView view,
                                                        HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
          }

            @Override
            @SuppressLint("NewApi")
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
              // A request gets a certificate check when it is the main frame, or, with
              // certCheckAll on, when it is an http or https subresource for which
              // AppSettings.containsHost returns false.
              if (request.getUrl() != null && ((certCheckAll == true
                  && ("http".equals(request.getUrl().getScheme()) || "https".equals(request.getUrl().getScheme()))
                  && !request.isForMainFrame() && !AppSettings.getInstance().containsHost(request.getUrl().toString()))
                  || request.isForMainFrame())) {
                if (checkSslCert(view, request.getUrl().toString()) == false) {
                  // A failed check replaces the real response with an empty text/plain body, so
                  // the WebView receives no content for that URL.
                  ByteArrayInputStream inputStream = new ByteArrayInputStream("".getBytes());
                  return new WebResourceResponse("text/plain", "utf-8", inputStream);
                }
                if (certCheckAll == true && !request.isForMainFrame()) {
                  // Only subresources that pass are added to the host set, so later requests
                  // matching it skip the check; the main frame is checked on every load.
                  AppSettings.getInstance().addHost(request.getUrl().toString());
                }
              }
                // Returning null lets the WebView fetch the request normally.
                return null;
            }

          @Override
          public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Below Lollipop only this string overload runs, so it applies the same rule; a URL
            // that isPendingUrl accepts is treated like the main frame and is always checked.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              try {
                Uri uri = Uri.parse(url);
                boolean isPending = isPendingUrl(url);
                if ((certCheckAll == true && (("http".equals(uri.getScheme())) || ("https".equals(uri.getScheme())))
                    && isPending == false && !AppSettings.getInstance().containsHost(url)) || isPending) {
                  if (checkSslCert(view, url) == false) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream("".getBytes());
                    return new WebResourceResponse("text/plain", "utf-8", inputStream);
                  }
                  if (certCheckAll == true && isPending == false) {
                    AppSettings.getInstance().addHost(url);
                  }
                }
              } catch (Exception e) {
              }
            }
            return null;
          }

          @Override
            @SuppressLint("NewApi")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                 // From N on the WebView calls this overload, so every navigation goes through
                 // handleUrl.
                 return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
              // Below N this overload routes to handleUrl; on N and later it returns true without
              // loading anything, since the request overload covers those versions.
              if(Build.VERSION.SDK_INT <Build.VERSION_CODES.N ) {
                return handleUrl(url);
              } else {
                return true;
              }
            }
          });
        // The launch URL is loaded once and then cleared and written back to AppSettings, so the
        // stored launch info no longer carries it after this screen has used it.
        loadUrlIfUnhandled(launchInfo.launchUrl, BaseActivity2.OpenType.TYPE_MULTIPLE_WINDOW, webView);

        Logger.logDebug(TAG, "reset launchParam By Multiple.");
        launchInfo.launchUrl = null;
        AppSettings.getInstance().setInfo(launchInfo);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode ,Intent data){
        super.onActivityResult(requestCode, resultCode,data);
        Logger.logEnter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logEnter();

        // When redirectToStartUpIfNeeded returns true the rest of setup, including the receiver
        // registration, is skipped.
        if(redirectToStartUpIfNeeded()) {
            return;
        }

        if(getIntent()!=  null) {
            // The WebView is built only for the four launch kinds listed, read from the stored
            // settings; for any other kind the layout and webView stay unset.
            ConfigValues cfg = AppSettings.getInstance().getInfo();
            if("launchMultiple".equals(cfg.launchKind) || "launchMenu".equals(cfg.launchKind)
            		|| "launchPush".equals(cfg.launchKind) || "launchScheme".equals(cfg.launchKind)) {
                setupWebView();
            }
        }
        //  ACTION_DELETE_HISTORY_AND_COOKIEのブロードキャストの受信設定
        deleteDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Registered through LocalBroadcastManager, so only broadcasts sent inside this
                // app reach it; the delete-user-data action closes the window with the close
                // animation.
                if (intent.getAction().equals("com.nttdocomo.android.wvpkg.action.DELETE_USERDATA_AND_REBOOT")) {
                    Logger.logDebug(TAG, "Receive ACTION_DELETE_HISTORY_AND_COOKIE. Close Multiple Window.");
                    finish();
                    ((Activity) baseContext).overridePendingTransition(R.anim.activity_raise_close_enter, R.anim.activity_raise_close_exit);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteDataReceiver, new IntentFilter("com.nttdocomo.android.wvpkg.action.DELETE_USERDATA_AND_REBOOT"));

        // Autofill無効化
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.rootView);
            if("true".equals(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("autofill_disable_flg"))) {
                // Applied only on O and later and only when autofill_disable_flg is exactly
                // "true"; the root view and all its descendants are excluded.
                layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logEnter();
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteDataReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first walks the WebView history and closes the window only when there is
                // nothing to go back to; in both cases the key is consumed.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finishSafely();
                    ((Activity) baseContext).overridePendingTransition(R.anim.activity_raise_close_enter, R.anim.activity_raise_close_exit);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
