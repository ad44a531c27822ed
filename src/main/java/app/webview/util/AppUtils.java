/*
 * Static helpers for app setup and environment checks, reading values from the AppSettings
 * provider, the installed package, the notification and connectivity services, and resources.
 * Every method that reads AppSettings calls getProvider() and then getSection(), so initSettings
 * must install a provider before any of them runs. getAppVersion feeds isNewerThanAppVersion.
 * Failures are passed to Logger and turned into a default result: false, the empty string, or no
 * channel.
 */
package app.webview.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import app.settings.store.AppSettings;
import app.settings.store.SettingsProviderImpl;

import com.nttdocomo.dshopping.R;

import java.io.UnsupportedEncodingException;

public class AppUtils {

    private static final String logTag = AppUtils.class.getSimpleName();

    // Creates the push notification channel when none exists yet.
    @TargetApi(Build.VERSION_CODES.O)
    public static void createPushChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // The channel is built only when the app has no channels at all, so any existing channel,
        // whatever its id, stops this one from being created.
        if (nm.getNotificationChannels().size() == 0){
            // The id comes from ApplicationSettingInfo while the name and description come from
            // WordingInfo, so both sections must hold these keys.
            String strChannelId = AppSettings.getInstance()
                    .getProvider()
                    .getSection("ApplicationSettingInfo")
                    .getString("push_setting_channel_id");
            String strChannelN = AppSettings.getInstance()
                    .getProvider()
                    .getSection("WordingInfo")
                    .getString("str_push_setting_channel_name");
            String strDescription=AppSettings.getInstance()
                    .getProvider()
                    .getSection("WordingInfo")
                    .getString("str_push_setting_channnel_description");
            NotificationChannel channel = new NotificationChannel(
                    strChannelId, strChannelN, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(strDescription);
            nm.createNotificationChannel(channel);
        }
    }

    public static boolean isNewerThanAppVersion(Context context, String currentVersion) {

        String appVersion = getAppVersion(context);
        boolean isNewer = false;

        try {

            // The split is on a literal dot: "2.5.1" gives three parts, of which only the first
            // two are compared, so patch numbers never affect the result.
            String[] version = currentVersion.split("\\.");
            String[] app = appVersion.split("\\.");

            // Versions with fewer than two parts, such as the empty string getAppVersion returns
            // on failure, leave the result false.
            if (version.length >= 2 && app.length >= 2) {
                Integer major = Integer.valueOf(version[0]);
                Integer minor = Integer.valueOf(version[1]);

                Integer appMajor = Integer.valueOf(app[0]);
                Integer appMinor = Integer.valueOf(app[1]);

                // Example: current "3.0" against app "2.9" takes the else branch and is newer;
                // "2.5" against "2.3" has equal majors and 5 > 3, so newer; "2.5" against "2.5",
                // or "1.9" against "2.0", stays false.
                if (major <= appMajor) {
                    if (major.equals(appMajor)) {
                        if (minor > appMinor) {
                            isNewer = true;
                        }
                    }
                } else {
                    isNewer = true;
                }
            }

        } catch (Exception e) {
            // A null argument or a non-numeric part such as "2.x" throws inside the try, and the
            // method returns false.
            Logger.logException(e);
        }

        return isNewer;
    }

    public static String getAppVersion(Context context) {

        String version = "";

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flags 0 request no extra package details; only versionName is read and returned as
            // is.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the empty string is returned.
            Logger.logException(e);
        }
        Logger.logDebug(logTag, "AppVersion: " + version);

        return version;
    }

    public static String getPushAuthInfo() {
        // Builds "id:password" from the two settings, the colon-joined form used for HTTP Basic
        // credentials.
        StringBuilder sb = new StringBuilder();
        sb.append(AppSettings.getInstance()
                .getProvider()
                .getSection("ApplicationSettingInfo")
                .getString("push_server_basic_id"));
        sb.append(":");
        sb.append(AppSettings.getInstance()
                .getProvider()
                .getSection("ApplicationSettingInfo")
                .getString("push_server_basic_password"));
        Logger.logDebug(logTag, "Push AuthInfo: (hidden)");
        String base64EncodeString = "";
        try {
            byte[] authInfo = sb.toString().getBytes("UTF-8");
            // NO_WRAP keeps the result on one line with no trailing newline, so it can be placed
            // directly in a header value.
            base64EncodeString = Base64.encodeToString(authInfo, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // On failure the empty string is returned instead of a credential.
            Logger.logException(e);
        }
        return base64EncodeString;
    }

    public static boolean isAcceptanceVersionChanged(String version) {

        String confAcceptanceString = AppSettings.getInstance()
                .getProvider()
                .getSection("ApplicationSettingInfo")
                .getString("app_acceptance_version");

        // True for null or empty input and for any value that differs from the configured
        // app_acceptance_version; false only on an exact, case-sensitive match.
        return version == null || "".equals(version) || !confAcceptanceString.equals(version) ? true : false;
    }

    public static boolean isNetworkConnected(Context context) {

        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // API 28 and below check only the active network; later versions check every network.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // This method was deprecated in API level 29. applications should instead use the ConnectivityManager. NetworkCallback API
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected =  (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
        } else {
            // Connected when any network has validated internet access.
            Network[] networks = connectivityManager.getAllNetworks();
            NetworkCapabilities networkCapabilities;
            // The loop has no early exit: one qualifying network is enough for true, and with no
            // networks the result stays false.
            for (Network network : networks) {
                networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                // A network that disconnected after the listing has no capabilities.
                if(networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

    public static boolean isTablet(Context context) {
        // Reads a boolean resource, so the answer depends on which resource variant the system
        // selects for the current device configuration.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Synchronized so that concurrent first calls install and initialise only one provider; once a
     * provider is set, later calls do nothing.
     */
    public synchronized static void initSettings(final Context context) {
        if (AppSettings.getInstance().getProvider() == null) {
            AppSettings.getInstance().setProvider(new SettingsProviderImpl());
            AppSettings.getInstance().getProvider().init(context);
        }
    }
}
