/*
 * Reads and writes single boolean and string values in the app's default shared preferences; each
 * write is committed before the method returns.
 */
package app.webview.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class PreferenceUtils {

    public static boolean getBooleanWithDefault(final Context context, final String preferencesField, final boolean defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(preferencesField, defaultValue);
    }

    public static void putBoolean(final Context context, final String preferencesField, final boolean value) {

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(preferencesField, value);
        // commit blocks the calling thread until the value is written.
        editor.commit();
    }

    public static boolean getBoolean(final Context context, final String preferencesField) {
        SharedPreferences prefs = getPreferences(context);
        // A missing key reads as false, the same as a stored false.
        return prefs.getBoolean(preferencesField, false);
    }

    public static String getString(final Context context, final String preferencesField) {
        SharedPreferences prefs = getPreferences(context);
        // A missing key reads as the empty string, so it cannot be told apart from a stored empty
        // value.
        return prefs.getString(preferencesField, "");
    }

    public static void putString(final Context context, final String preferencesField, final String value) {

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(preferencesField, value);
        editor.commit();

    }

    private static SharedPreferences getPreferences(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }




}
