/*
 * Sends explicit broadcasts to two fixed receiver classes in another package. One carries a
 * history-update request with an owner code, a fixed version string and a formatted time. The
 * other carries an error type. Both set FLAG_INCLUDE_STOPPED_PACKAGES, so the receiving app gets
 * them even while it is in the stopped state.
 */
package app.backup.sync;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BackupBroadcaster {

    /**
     * Formats epoch milliseconds to minute precision, with no seconds, in the device's default
     * time zone.
     */
    private static String formatDate(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        formatter.setTimeZone(TimeZone.getDefault());
        Date date = new Date(time);
        return formatter.format(date);
    }

    public static void sendHistoryUpdate(Context context, String ownerApCode, long targetTime) {
        Intent intent = new Intent();
        intent.putExtra("ownerApCode", ownerApCode);
        intent.setAction("com.nttdocomo.android.cloudset.intent.action.REQUEST_UPDATE_HISTORY");
        intent.putExtra("version", "01.00.00004");
        intent.putExtra("date", formatDate(targetTime));
        intent.setClassName("com.nttdocomo.android.cloudset",
                "com.nttdocomo.android.cloudset" + ".backup.BackupReceiver");
        // setFlags replaces any earlier flags instead of adding to them.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    public static void sendCommonError(final Context context, int errorCode) {
        Intent intent = new Intent();
        intent.setAction("com.nttdocomo.android.cloudset.intent.action.COMMON_ERROR");
        // SyncController passes the raw code from before the change to -33, so the receiver sees
        // the specific error rather than the group value.
        intent.putExtra("type", errorCode);
        intent.setClassName("com.nttdocomo.android.cloudset",
                "com.nttdocomo.android.cloudset" + ".backup.CommonErrorReceiver");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
}
