/*
 * Hosts the WebView behaviour shared by activities built on BaseActivity. onCreate loads the white
 * list, the launch settings and the certificate checker, and handleUrlLoading needs them before it
 * is called. handleUrlLoading sorts each URL by its white-list type: it switches activity, opens
 * an external app, or tells the caller to load the URL itself. pendingUrl, lastUrl and homeLoaded
 * link the loading, home-page and error-reload paths. Network and certificate failures go through
 * stopAndShowError, and errorDialogShowing keeps a second error dialog from stacking on an open
 * one. syncCookies encrypts the cookies of ID-server pages and stores them in preferences.
 */
package app.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.analytics.base.AnalyticsApplication;
import app.auth.task.IdManagerLauncher;
import app.ocsp.check.OcspCertChecker;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.settings.store.SettingInfo;
import app.settings.store.WhiteList;
import app.webview.util.AppUtils;
import app.webview.util.CryptoUtils;
import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

import com.nttdocomo.dshopping.R;

/**
 *
 * WebView を表示するための Activity クラス
 */
public class BaseActivity2 extends BaseActivity {

	/** タグ. */
	private static final String logTag = BaseActivity2.class.getSimpleName();

	/** 画面起動区分情報. */
    public ConfigValues launchInfo = null;

    /**
     * Where a URL request came from. The code only tests for TYPE_WEBVIEW, so any other value
     * counts as opened from outside the main WebView.
     */
    enum OpenType { TYPE_WEBVIEW, TYPE_MULTIPLE_WINDOW };

    /** ホワイトリスト情報. */
    private WhiteList whiteList = null;

    public BroadcastReceiver deleteDataReceiver = null;

    /**
     * Reset in onCreate and set once the WebView has been given a page by loadUrlIfUnhandled or
     * the browser case, so the home page is loaded in place of a browser URL at most once.
     */
    public boolean homeLoaded = false;
    /**
     * Set by showNetworkError and cleared by DialogListener on either button, so only one error
     * dialog is open at a time.
     */
    public boolean errorDialogShowing = false;

    /** 読み込み予定の URL. */
    protected String pendingUrl = null;
    /**
     * Written together with pendingUrl by setPendingUrl but never cleared by isPendingUrl, so
     * ReloadTask can still reload it after an error.
     */
    protected String lastUrl;

    private OcspCertChecker certChecker;
    /**
     * Stays true until onCreate reads the cert_check setting.
     */
    protected boolean certCheckAll  = true;

    /**
     * A null cookie string does nothing. Otherwise the AES key is read from preferences under
     * "encryptionKey" and, when missing or empty, replaced by a new token that is stored for later
     * calls. The encrypted value is then stored under "authCookie".
     */
    private void saveAuthCookie(String authCookie) {
		Logger.logDebug(logTag, "processServerCookie Auth Cookie received: " + (authCookie != null));

		if (authCookie != null) {
		    String encryptionKey = PreferenceUtils.getString(this, "encryptionKey");
		    if (encryptionKey == null || "".equals(encryptionKey)) {
			    encryptionKey = CryptoUtils.generateToken();
			    PreferenceUtils.putString(this, "encryptionKey", encryptionKey);
		    }


			// 取得した Auth Cookie を暗号化する.
			String encryptAuthCookie = "";
			// If encryption throws, the exception is only logged and encryptAuthCookie keeps its
			// initial empty string, which passes the null check below.
			try {
				encryptAuthCookie = CryptoUtils.encryptAes(encryptionKey, authCookie);
			} catch (Exception e) {
				Logger.logException(e);
			}
			if (encryptAuthCookie != null) {
				Logger.logDebug(logTag, "processServerCookie Encrypted Auth Cookie:" + encryptAuthCookie);
				PreferenceUtils.putString(this, "authCookie", encryptAuthCookie);
			}
		}
	}

    /**
     * The wording depends on connectivity. With a connection it uses the network-error texts, and
     * without one it uses the out-of-range texts. Both dialogs get a DialogListener, whose
     * positive button reloads lastUrl.
     */
    private void showNetworkError(final WebView webView) {
    	// ダイアログ表示中でない場合のみ表示する
    	if(!errorDialogShowing) {
    		errorDialogShowing = true;
    	    String title = "";
    	    String body = "";
    	    String negativeButton = "";
    	    String positiveButton = "";
    	    DialogListener listener = null;

    		SettingInfo wordingStringInfo = AppSettings.getInstance().getProvider().getSection("WordingInfo");

    	    if(AppUtils.isNetworkConnected(baseContext)){
        	    title = wordingStringInfo.getString("str_dialog_network_err_title");
        	    body = wordingStringInfo.getString("str_dialog_network_err_body");
        	    negativeButton = wordingStringInfo.getString("str_dialog_network_err_negative_btn");
        	    positiveButton = wordingStringInfo.getString("str_dialog_network_err_positive_btn");

        	    listener = new DialogListener(this, webView);
        	// ネットワークエラーの場合
    	    }else {
        	    title = wordingStringInfo.getString("str_dialog_out_of_range_err_title");
        	    body = wordingStringInfo.getString("str_dialog_out_of_range_err_body");
        	    negativeButton = wordingStringInfo.getString("str_dialog_out_of_range_err_negative_btn");
        	    positiveButton = wordingStringInfo.getString("str_dialog_out_of_range_err_positive_btn");

        	    listener = new DialogListener(this, webView);
    	    }
    	    showAlertDialog(baseContext, title, body, negativeButton,  positiveButton, listener);
		}
    }

    /**
     * Posted to the UI thread because WebView methods must run there and this may be reached from
     * checkSslCert on another thread.
     */
    protected void stopAndShowError(final WebView webView) {
    	// 読み込みを停止してエラーダイアログを表示する
   		runOnUiThread(new Runnable() {
   			public void run() {
   				webView.stopLoading();
   				showNetworkError(webView);
   			}
   		});
    }

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	        Logger.logEnter();

	        // When this returns true, the rest of setup is skipped, so whiteList, launchInfo and
	        // certChecker stay null.
	        if (this.redirectToStartUpIfNeeded()) {
	        	return;
	        }

	        // ホワイトリスト取得.
	        whiteList = (WhiteList) AppSettings.getInstance().getProvider().getSection("WhiteListInfo");

	        // 画面起動区分情報取得.
	        launchInfo = AppSettings.getInstance().getInfo();
			// Falls back to the home top URL with kind "launchOther" when the stored launch info
			// or its URL or kind is missing.
			if(launchInfo == null || launchInfo.launchUrl == null || launchInfo.launchKind == null) {
				launchInfo = new ConfigValues();
				launchInfo.launchUrl = AppSettings.getInstance().getProvider().getSection("UrlInfo").getString("url_webview_home_top_server");
				launchInfo.launchKind = "launchOther";
			}

	        homeLoaded = false;

	        certChecker = new OcspCertChecker(this);
	        String cert_check = AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("cert_check");
	    		// The match against "ALL" is exact and case-sensitive. The call throws if the
	    		// setting is absent.
	    		certCheckAll = cert_check.equals("ALL");
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logEnter();
    }

    /**
     * Returns true when the URL has been dealt with here and false when the caller should load it
     * in its own WebView. For example, a WITHOUT_LOGO URL from TYPE_WEBVIEW opens the
     * multiple-window activity and gives true, while the same URL from another OpenType breaks out
     * of the switch and gives false.
     */
    public boolean handleUrlLoading(String url, OpenType openType, WebView webView) {
	    Logger.logEnter(url);

    	// URL 解析
    	Uri parsedUrl = null;

    	// about:blank and file-scheme URLs are consumed with true and never loaded.
    	if ("about:blank".equals(url)) {
    		// about:blank
    		return true;
    	} else {
    		parsedUrl = Uri.parse(url);
    		if ("file".equals(parsedUrl.getScheme())) {
    			// file スキーム
    			Logger.logDebug(logTag, "file scheme. url: " + url);
    			return true;
    		}
    	}

    	// 画面起動区分情報作成.
        ConfigValues configInfo = new ConfigValues();
        // configInfo reaches the next activity through AppSettings.setInfo, which is read back
        // with getInfo as in onCreate.
        configInfo.launchKind = "launchMultiple";
    	switch (whiteList.getWhiteListType(url)) {
		case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITH_LOGO:
		case WHITE_LIST_TYPE_WITH_LOGO:
			// WebView 以外から開かれた場合のみ WebViewActivity へ遷移する
			if (openType != OpenType.TYPE_WEBVIEW) {
				Intent launchIntent =
						new Intent(
								this.baseContext,
								((AnalyticsApplication) getApplication()).getActivityClass("ActivityWebView"));
				configInfo.launchUrl = url;
		        AppSettings.getInstance().setInfo(configInfo);
		        Logger.logDebug(logTag,"Change Activity: PackageWebViewActivity.");
				startActivityAndFinish(launchIntent);
				// Activity間の効果設定
				((Activity) this.baseContext).overridePendingTransition(R.anim.activity_raise_close_enter, R.anim.activity_raise_close_exit);
				return true;
			}
			break;
		case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITHOUT_LOGO:
		case WHITE_LIST_TYPE_WITHOUT_LOGO:
			// WebView から開かれた場合のみ MultipleActivity へ遷移する
			if (openType == OpenType.TYPE_WEBVIEW) {
				Intent launchIntent =
						new Intent(
								this.baseContext,
								((AnalyticsApplication) getApplication()).getActivityClass("ActivityMultiple"));
				configInfo.launchUrl = url;
		        AppSettings.getInstance().setInfo(configInfo);
		        Logger.logDebug(logTag,"Change Activity: PackageMultipleActivity.");
				startActivitySafely(launchIntent);
				// Activity間の効果設定
				((Activity) this.baseContext).overridePendingTransition(R.anim.activity_raise_open_enter, R.anim.activity_raise_open_exit);
				return true;
			}
			break;
		// Keep-display types fall through to false, so the URL loads in the current view.
		case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_KEEP_DISPLAY:
		case WHITE_LIST_TYPE_KEEP_DISPLAY:
			break;

		case WHITE_LIST_TYPE_BROWSER:
			// ブラウザ起動
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, parsedUrl);
			Logger.logDebug(logTag,"Start up Browser.");
			// When no app handles ACTION_VIEW, a cooperation error dialog is shown with only a
			// positive button, and both handlers just dismiss.
			try {
				startActivitySafely(launchIntent);
			} catch (ActivityNotFoundException e) {
				// 該当アプリが存在しない場合

				// 連携できませんダイアログ
				BaseActivity.ConfirmDialogListener listener = new BaseActivity.ConfirmDialogListener() {
					@Override
					public boolean onPositive(DialogInterface dialog) {
						return true;
					}

					@Override
					public boolean onNegative(DialogInterface dialog) {
						return true;
					}
				};
				SettingInfo wordingStringInfo = AppSettings.getInstance().getProvider().getSection("WordingInfo");
				String title = wordingStringInfo.getString("str_dialog_cooperation_err_title");
				String body = wordingStringInfo.getString("str_dialog_cooperation_err_body");
				String negativeButton = "";
				String positiveButton = wordingStringInfo.getString("str_dialog_cooperation_err_positive_btn");

				showAlertDialog(baseContext, title, body, negativeButton,  positiveButton, listener);
			}
			// 初回のみホーム画面を読み込む
			if (!homeLoaded && openType == OpenType.TYPE_WEBVIEW) {
		    	SettingInfo urlInfo = AppSettings.getInstance().getProvider().getSection("UrlInfo");
				String url_webview_home_top_server = urlInfo.getString("url_webview_home_top_server");
				webView.loadUrl(url_webview_home_top_server);
			    setPendingUrl(launchInfo.launchUrl);
				homeLoaded = true;
			}
			return true;

		// Unrecognised white-list types return true, so they are neither loaded nor opened
		// anywhere.
		default:
			return true;
		}
		Logger.logDebug(logTag,"Not Change Activity.");
		return false;
    }

    /**
     * Returns the OCSP result for url. On false the page load is stopped and the error dialog is
     * shown on the UI thread.
     */
    protected boolean checkSslCert(WebView webView, String url) {
        Logger.logDebug(logTag,new StringBuffer("Check SSL Cert start url = ").append(url).toString());
        boolean ret = certChecker.checkOcsp(url);
        if(!ret) {
            Logger.logDebug(logTag,"Cert is check failed or revoked");
            stopAndShowError(webView);
        }
        return ret;
    }

    /**
     * Loads url into webView only when handleUrlLoading leaves it unhandled. Before loading, it
     * records the launch URL as pending and marks the home page as loaded.
     */
    public boolean loadUrlIfUnhandled(String url, OpenType openType, WebView webView) {
        Logger.logDebug(logTag,"url: " + url);
        boolean ret = handleUrlLoading(url, openType, webView);
        if (!ret) {
            setPendingUrl(launchInfo.launchUrl);
            webView.loadUrl(url);
            homeLoaded = true;
         }
        return ret;
    }

    /**
     * A one-shot prefix test. pendingUrl is cleared whether or not it matches, so with pending "P"
     * the URL "P?x=1" gives true and an immediate second call gives false until setPendingUrl runs
     * again.
     */
    protected boolean isPendingUrl(String url) {
        boolean ret = false;
        if (null != pendingUrl) {
            ret = url.startsWith(pendingUrl);
            pendingUrl = null;
        }
        return ret;
    }

    public boolean isPdfWhiteListed(Uri uri) {
		boolean pdfWl = false;
		// Only paths ending in ".pdf" that are not already wrapped in the viewer URL are
		// considered. Of those, only the six in-app white-list types give true, and browser or
		// unlisted types give false.
		if (null != uri && uri.getPath() != null && uri.getPath().endsWith(".pdf") && (!uri.toString().startsWith("https://docs.google.com/viewer?url="))) {
			switch (whiteList.getWhiteListType(uri.toString())) {
			case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITH_LOGO:
			case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITHOUT_LOGO:
			case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_KEEP_DISPLAY:
			case WHITE_LIST_TYPE_WITH_LOGO:
			case WHITE_LIST_TYPE_WITHOUT_LOGO:
			case WHITE_LIST_TYPE_KEEP_DISPLAY:
				pdfWl = true;
				break;
			default:
				break;
			}
		}
		return pdfWl;
	}

	public void syncCookies(String url) {
		// Only the three ID-server types have their WebView cookies passed to saveAuthCookie. A
		// URL with no cookies yields null, which stores nothing.
		switch (whiteList.getWhiteListType(url)) {
		case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITH_LOGO:
		case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITHOUT_LOGO:
		case WHITE_LIST_TYPE_DOCOMO_ID_SERVER_KEEP_DISPLAY:

			// 暗号化された Auth Cookie を保存.
			Logger.logDebug(logTag, url);
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(url);
			saveAuthCookie(cookies);
			break;
		default:
			break;
		}
	}

	protected void setPendingUrl(String url) {
		pendingUrl = url;
		// lastUrl outlives pendingUrl, which isPendingUrl clears.
		lastUrl=pendingUrl;
	}

	public void configureWebView(Context context, WebView webView, final ProgressBar progressBar) {
        // Text zoom is fixed at 100 so the system font size does not rescale pages. Wide viewport
        // with overview mode fits the page width to the screen.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {

        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		super.onProgressChanged(view, newProgress);
        		if ( progressBar != null ) {
        			progressBar.setProgress(newProgress);
        		}
        	}
        });
        // The default user agent string is passed to AppSettings, and its result replaces it.
        webView.getSettings().setUserAgentString(AppSettings.getInstance().buildUserAgent(this,webView.getSettings().getUserAgentString()));
        Logger.logDebug(logTag, "UA: " + webView.getSettings().getUserAgentString());

        // setAcceptThirdPartyCookies exists only from API 21, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

	}

	/**
	 *
	 *  ID 管理アプリを起動する
	 */
	public boolean startIdManagerApp(String url) {
		Logger.logDebug(logTag,"startIdManagerApp before url = " + url);

		// Builds the return prefix "<scheme>://<host>?url=" from settings for IdManagerLauncher.
		// If openUrl fails, a cooperation error dialog is shown. The method returns true either
		// way.
		StringBuilder uri = new StringBuilder(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("service_original_scheme"))
				.append("://")
				.append(AppSettings.getInstance().getProvider().getSection("ApplicationSettingInfo").getString("service_original_scheme_hostname"))
                .append("?url=");

		IdManagerLauncher idManagerLauncher = new IdManagerLauncher(this);
		if (!idManagerLauncher.openUrl(url, uri.toString())) {
			Logger.logDebug(logTag, "Fail createScheme.");
			SettingInfo wordingStringInfo = AppSettings.getInstance().getProvider().getSection("WordingInfo");
			String title = wordingStringInfo.getString("str_dialog_cooperation_err_title");
			String body = wordingStringInfo.getString("str_dialog_cooperation_err_body");
			String negativeButton = "";
			String positiveButton = wordingStringInfo.getString("str_dialog_cooperation_err_positive_btn");
	//		うまくいかない場合
			BaseActivity.ConfirmDialogListener listener = new BaseActivity.ConfirmDialogListener() {
				@Override
				public boolean onPositive(DialogInterface dialog) {
					return true;
				}

				@Override
				public boolean onNegative(DialogInterface dialog) {
					return true;			// なにもしない
				}
			};
			showAlertDialog(baseContext, title, body, negativeButton, positiveButton, listener);
		}
		return true;
	}
}
