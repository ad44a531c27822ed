package app.settings.store;

import android.content.Context;

import com.nttdocomo.dshopping.R;

import app.webview.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * URL values.
 */
public class UrlSource implements SettingInfo {
    private static final String TAG = UrlSource.class.getSimpleName();

    /** Context.*/
    Context context = null;
    /** Resource IDs.*/
    HashMap<String, Integer> urlResourceIds = null;

    /**
     * Constructor.
     * @param context Context.
     */
    public UrlSource(Context context) {
        // A null context is accepted. In that case getString returns null for every key.
        this.context = context;
        // Resource IDs.
        urlResourceIds = new HashMap<String, Integer>();
        // Keys are the names callers pass to getString. A key that is not listed here returns
        // null.
        urlResourceIds.put("url_webview_home_top_server", R.string.url_webview_home_top_server);
        urlResourceIds.put("url_get_whitelist", R.string.url_get_whitelist);
        urlResourceIds.put("url_header_top_server", R.string.url_header_top_server);
        urlResourceIds.put("url_menu_list_item_1", R.string.url_menu_list_item_1);
        urlResourceIds.put("url_menu_list_item_2", R.string.url_menu_list_item_2);
        urlResourceIds.put("url_menu_list_item_3", R.string.url_menu_list_item_3);
        urlResourceIds.put("url_menu_list_item_4", R.string.url_menu_list_item_4);
        urlResourceIds.put("url_menu_list_item_5", R.string.url_menu_list_item_5);
        urlResourceIds.put("url_menu_list_item_6", R.string.url_menu_list_item_6);
        urlResourceIds.put("url_menu_list_item_7", R.string.url_menu_list_item_7);
        urlResourceIds.put("url_footer_home_top_server", R.string.url_footer_home_top_server);
        urlResourceIds.put("url_dlogin", R.string.url_dlogin);
        // From here on, some keys differ from their resource names, so look up by key, not by
        // resource name.
        urlResourceIds.put("url_get_app_version", R.string.get_app_version_url);
        urlResourceIds.put("url_google_play_store", R.string.google_play_store_url);
        urlResourceIds.put("url_apple_store", R.string.apple_store_url);
        urlResourceIds.put("url_docomo_analytics", R.string.url_docomo_analytics);
        urlResourceIds.put("url_docomo_analytics_sync_url", R.string.url_docomo_analytics_sync_url);
    }

    @Override
    public int getInt(String key) {
        // Do nothing.
        Logger.logError(TAG, "URL is not integer.");
        // Always 0 with an error log. Callers cannot tell this apart from a real value of zero.
        return 0;
    }

    @Override
    public String getString(String key) {
        // Obtaining the resource name from the URL settings.
        Logger.logEnter(key);
        if (context != null) {
            Integer id = urlResourceIds.get(key);
            if (id != null) {
                // Resolved on every call from the current resources. Nothing is cached.
                return context.getResources().getString(id);
            }
        }
        return null;
    }

    @Override
    public ArrayList<String> getStringArray(String key) {
        // Do nothing.
        Logger.logError(TAG, "URL is not String Array.");
        // Returns null, not an empty list.
        return null;
    }

    /**
     * URLs come from packaged resources, so the argument is ignored.
     */
    @Override
    public void reset(Object source) {
        // Do nothing.
    }
}
