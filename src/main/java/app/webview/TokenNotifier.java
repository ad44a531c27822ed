/*
 * Runs on the UI thread to log the stored token and pass it, with the requested push state, to the
 * registration's callback.
 */
package app.webview;

import app.webview.util.Logger;

class TokenNotifier implements Runnable {
    
    final RegisterTokenTask task;
    
    TokenNotifier(RegisterTokenTask task) {
        this.task = task;
    }
    
    @Override
    public void run() {
      Logger.logDebug(PushSettingActivity2.TAG, "FCM Registration Token: " + task.token);
      task.registration.callback.onToken(task.token, task.permissionFlag);
    }        
}
