/*
 * Handles the network-error dialog buttons. Positive reloads the activity's lastUrl on the UI
 * thread via ReloadTask. Both buttons clear errorDialogShowing, so a later error can show a new
 * dialog.
 */
package app.webview;

import android.content.DialogInterface;
import android.webkit.WebView;

class DialogListener implements BaseActivity.ConfirmDialogListener {
	final BaseActivity2 activity;
	final WebView webView;
	
	DialogListener(BaseActivity2 activity, WebView webview) {
		this.activity = activity;
		this.webView = webview;
	}
	
	
	// 最後の URL を再読み込みする
	@Override
    public boolean onPositive(DialogInterface dialog) {
		activity.runOnUiThread(new ReloadTask(this));
		activity.errorDialogShowing = false;
	    return true;
    }

	@Override
    public boolean onNegative(DialogInterface dialog) {
		activity.errorDialogShowing = false;
	    return true;
    }
}
