package com.nttdocomo.android.openidsdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

/**
 * Receives the ID manager's events for this app (IdAuthTask registers this class with it). An
 * event means the ID manager's account changed: the history and cookies are to be deleted. The
 * pref makes the home screen delete them at its next start; the local broadcast makes a running
 * home or second window delete them now.
 */
public class DocomoIdEventReceiver extends BroadcastReceiver {

    private static final String TAG = "DocomoIdEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(TAG, "ID manager event: " + intent.getAction());
        // Written first, so the request survives if no screen is running to get the broadcast.
        PreferenceUtils.putBoolean(context, "deteleHistoryAndCookie", true);
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.nttdocomo.android.wvpkg.action.DELETE_USERDATA_AND_REBOOT"));
    }
}
