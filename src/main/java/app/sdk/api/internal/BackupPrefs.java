/*
 * Reads and writes one string under a fixed key in the default shared preferences. Reading returns
 * an empty string when nothing has been saved, and saving commits synchronously.
 */
package app.sdk.api.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BackupPrefs {
    public static String getBackupData(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("CsBackup_data_06", "");
    }

    public static void saveBackupData(Context context, String data) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putString("CsBackup_data_06", data);
        e.commit();
    }
}
