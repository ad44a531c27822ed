/*
 * Turns two incoming broadcast actions, a full-backup request and a full-restore request, into
 * work for the cloud-storage service class that the application resolves by name. It copies the
 * caller's "id" extra so the service can answer that same request later. Other actions are
 * ignored, and any exception is logged instead of propagated, including the one a null action
 * raises in the string switch.
 */
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.analytics.base.AnalyticsApplication;
import app.webview.util.Logger;

public class BackupReceiver extends BroadcastReceiver{

    @Override
    public final void onReceive(Context context, Intent intent) {
        try
        {

            String action = intent.getAction();
            Intent serviceIntent = new Intent(context, ((AnalyticsApplication)context.getApplicationContext()).getServiceClass("ServiceCloudStrage"));

            switch (action) {
                case "com.nttdocomo.android.cloudset.intent.action.REQUEST_BACKUP_ALL":
                    serviceIntent.setAction("com.nttdocomo.android.wvpkg.action.BACKUP");
                    // A missing "id" extra becomes 0, and BackupService sends no response
                    // broadcast for id 0.
                    serviceIntent.putExtra("id", intent.getLongExtra("id", 0L));
                    BackupService.enqueueBackupWork(context, serviceIntent);
                    break;
                case "com.nttdocomo.android.cloudset.intent.action.REQUEST_RESTORE_ALL":
                    serviceIntent.setAction("com.nttdocomo.android.wvpkg.action.RESTORE");
                    serviceIntent.putExtra("id", intent.getLongExtra("id", 0L));
                    BackupService.enqueueBackupWork(context, serviceIntent);
                    break;
                default:
                    break;
            }
        }catch (Exception e) {
            Logger.logException(e);
        }
	}
}
