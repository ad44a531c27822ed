/*
 * Reloads the activity's lastUrl into the listener's WebView when DialogListener posts it to the
 * UI thread.
 */
package app.webview;

class ReloadTask implements Runnable {

    final DialogListener listener;
    
	ReloadTask(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
        listener.webView.loadUrl(listener.activity.lastUrl);
	}
}
