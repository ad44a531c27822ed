package tracking.site;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

/**
 * Stand-in for the site-analytics service client: it checks its endpoint URLs, keeps its settings
 * and a client id per install, and logs under the tag "SiteTracker" instead of sending.
 */
public class SiteTracker {

    public static boolean debug;

    private final URL url;
    private final URL syncUrl;
    private String trackingId;

    public SiteTracker(String url, String syncUrl) throws MalformedURLException {
        this.url = new URL(url);
        this.syncUrl = new URL(syncUrl);
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setup(Context context, int siteId, String packageUrl) {
        Log.i("SiteTracker", "setup site " + siteId + " " + packageUrl + " tracking " + trackingId
                + " to " + url + " sync " + syncUrl + " client " + getClientId(context));
    }

    public String getClientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("site_tracker", Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("client_id", id).commit();
        }
        return id;
    }
}
