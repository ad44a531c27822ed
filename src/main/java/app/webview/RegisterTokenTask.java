/*
 * Handles a token that is already stored: doInBackground does no work of its own and only posts a
 * TokenNotifier, carrying the token and the requested push state, to the owning activity's UI
 * thread.
 */
package app.webview;

import android.content.Context;

import app.webview.util.BackgroundTask;

class RegisterTokenTask extends BackgroundTask<Void, Void> {
    final PushSettingActivity2.PushRegistrationTask registration;
    final String               token;
    final boolean              permissionFlag;
    
    RegisterTokenTask (PushSettingActivity2.PushRegistrationTask registration, Context context, String token, boolean permissionFlag) {
        super(context);
        this.registration      = registration;
        this.token             = token;
        this.permissionFlag    = permissionFlag;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        registration.activity.runOnUiThread(new TokenNotifier(this));                
        return null;
    }
}
