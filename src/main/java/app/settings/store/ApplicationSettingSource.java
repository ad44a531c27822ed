/*
 * Serves the app's string settings by mapping a fixed set of setting keys to Android string
 * resource IDs and reading the resource text each time a key is requested. The constructor builds
 * the key-to-ID table once, and getString resolves a key through that table and the context's
 * resources. The other SettingInfo methods only log an error or do nothing and return a fixed
 * value, because this source holds strings only. SettingsProviderImpl.init creates one instance
 * and getSection hands it out for the application-setting section.
 */
package app.settings.store;

import android.content.Context;

import app.webview.util.Logger;

import com.nttdocomo.dshopping.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Setting values.
 */
public class ApplicationSettingSource implements SettingInfo {
    /**
     * Log tag for the error messages written by getInt and getStringArray, which this source does
     * not support.
     */
    private static final String TAG = ApplicationSettingSource.class.getSimpleName();

    /** Context. */
    Context context = null;
    /** Resource ID. */
    HashMap<String, Integer> resourceIds = null;

    /**
     * Constructor.
     * @param context Context.
     */
    public ApplicationSettingSource(Context context) {
        // A null context is accepted. In that case getString returns null for every key.
        this.context = context;
        // Resource IDs.
        resourceIds = new HashMap<String, Integer>();
        // These keys are the names callers pass to getString. A key that is not listed here
        // returns null even if a resource with that name exists. A key does not have to equal its
        // resource name.
        resourceIds.put("dlogin_display_flg", R.string.dlogin_display_flg);
        resourceIds.put("dlogin_colaboration_flg", R.string.dlogin_colaboration_flg);
        resourceIds.put("tutorial_display_flg", R.string.tutorial_display_flg);
        resourceIds.put("app_acceptance_version", R.string.app_acceptance_version);
        // AppSettings.buildUserAgent reads this key and calls contains on the result to replace
        // placeholders such as [DevName], so removing this entry would make that method throw a
        // NullPointerException.
        resourceIds.put("user_agent", R.string.user_agent);
        resourceIds.put("cert_check", R.string.cert_check);
        resourceIds.put("service_logo_display", R.string.service_logo_display);
        resourceIds.put("menu_display", R.string.menu_display);
        resourceIds.put("menu_size", R.string.menu_size);
        resourceIds.put("push_server_service_id", R.string.push_server_service_id);
        resourceIds.put("push_server_basic_id", R.string.push_server_basic_id);
        resourceIds.put("push_server_key_title", R.string.push_server_key_title);
        resourceIds.put("push_server_key_body", R.string.push_server_key_body);
        resourceIds.put("push_server_key_url", R.string.push_server_key_url);
        resourceIds.put("push_server_key_msgid", R.string.push_server_key_msgid);
        resourceIds.put("service_original_scheme", R.string.service_original_scheme);
        resourceIds.put("service_original_scheme_hostname", R.string.service_original_scheme_hostname);
        resourceIds.put("service_key", R.string.service_key);
        resourceIds.put("autofill_disable_flg", R.string.autofill_disable_flg);
        resourceIds.put("push_server_basic_password", R.string.push_server_basic_password);
        resourceIds.put("da_tracking_id", R.string.da_tracking_id);
        resourceIds.put("da_idsite", R.string.da_idsite);
        resourceIds.put("da_custom_dimension_index", R.string.da_custom_dimension_index);
        resourceIds.put("push_setting_channel_id", R.string.push_setting_channel_id);
        resourceIds.put("ga_da_category_launch_app_home_icon", R.string.ga_da_category_launch_app_home_icon);
        resourceIds.put("ga_da_action_launch_app_home_icon", R.string.ga_da_action_launch_app_home_icon);
        resourceIds.put("fa_da_event_launch_app_home_icon", R.string.fa_da_event_launch_app_home_icon);
        resourceIds.put("fa_da_action_launch_app_home_icon", R.string.fa_da_action_launch_app_home_icon);
        resourceIds.put("ga_da_category_launch_app_push", R.string.ga_da_category_launch_app_push);
        resourceIds.put("ga_da_action_launch_app_push", R.string.ga_da_action_launch_app_push);
        resourceIds.put("fa_da_event_launch_app_push", R.string.fa_da_event_launch_app_push);
        resourceIds.put("fa_da_action_launch_app_push", R.string.fa_da_action_launch_app_push);
        resourceIds.put("ga_da_category_launch_app_scheme", R.string.ga_da_category_launch_app_scheme);
        resourceIds.put("ga_da_action_launch_app_scheme", R.string.ga_da_action_launch_app_scheme);
        resourceIds.put("fa_da_event_launch_app_scheme", R.string.fa_da_event_launch_app_scheme);
        resourceIds.put("fa_da_action_launch_app_scheme", R.string.fa_da_action_launch_app_scheme);
        resourceIds.put("ga_da_category_app_utility_time", R.string.ga_da_category_app_utility_time);
        resourceIds.put("fa_da_event_app_utility_time", R.string.fa_da_event_app_utility_time);
        resourceIds.put("ga_da_category_menu_click", R.string.ga_da_category_menu_click);
        // Example of a key that differs from its resource: callers ask for
        // "fa_da_event_menu_click" and receive the text of the fa_da_category_menu_click resource.
        resourceIds.put("fa_da_event_menu_click", R.string.fa_da_category_menu_click);
        resourceIds.put("ga_category_dapp_login", R.string.ga_category_dapp_login);
        resourceIds.put("ga_action_dapp_login", R.string.ga_action_dapp_login);
        resourceIds.put("fa_event_dapp_login", R.string.fa_event_dapp_login);
        resourceIds.put("ga_category_dapp_main", R.string.ga_category_dapp_main);
        resourceIds.put("ga_action_dapp_main", R.string.ga_action_dapp_main);
        resourceIds.put("fa_event_dapp_main", R.string.fa_event_dapp_main);
        resourceIds.put("ga_category_first_open", R.string.ga_category_first_open);
        resourceIds.put("ga_action_first_open", R.string.ga_action_first_open);
        resourceIds.put("ga_category_dapp_guidance", R.string.ga_category_dapp_guidance);
        resourceIds.put("ga_action_dapp_guidance", R.string.ga_action_dapp_guidance);
        resourceIds.put("fa_event_dapp_guidance", R.string.fa_event_dapp_guidance);
        resourceIds.put("ga_category_app_update", R.string.ga_category_app_update);
        resourceIds.put("ga_action_app_update", R.string.ga_action_app_update);
        resourceIds.put("ga_category_app_exception", R.string.ga_category_app_exception);
        resourceIds.put("ga_action_app_exception", R.string.ga_action_app_exception);
        resourceIds.put("ga_category_dapp_common_policy", R.string.ga_category_dapp_common_policy);
        resourceIds.put("ga_action_dapp_common_policy", R.string.ga_action_dapp_common_policy);
        resourceIds.put("fa_event_dapp_common_policy", R.string.fa_event_dapp_common_policy);
        resourceIds.put("ga_category_dapp_common_desc_version", R.string.ga_category_dapp_common_desc_version);
        resourceIds.put("ga_action_dapp_common_desc_version", R.string.ga_action_dapp_common_desc_version);
        resourceIds.put("fa_event_dapp_common_desc_version", R.string.fa_event_dapp_common_desc_version);
        resourceIds.put("owner_ap_code", R.string.owner_ap_code);
        resourceIds.put("service_key_cloud_storage", R.string.service_key_cloud_storage);
        resourceIds.put("launch_backup_version", R.string.launch_backup_version);
        resourceIds.put("menu_list_item_icon_show_flg", R.string.menu_list_item_icon_show_flg);
    }

    @Override
    public int getInt(String key) {
        // Do nothing.
        Logger.logError(TAG, "App Settings is not integer.");
        // The key is ignored and 0 is returned for every key, so a caller cannot tell this answer
        // from a real zero setting.
        return 0;
    }

    @Override
    public String getString(String key) {
        // Get resource name from application setting.
        Logger.logEnter(key);
        // A null context skips the lookup entirely and falls through to the null return below.
        if (context != null) {
            // HashMap.get gives null both for an unlisted key and for a null key, since no null
            // key is ever inserted.
            Integer id = resourceIds.get(key);
            if (id != null) {
                // Nothing is cached: each call asks Resources again, so the text follows the
                // current configuration, such as the locale. Every ID in the table comes from R,
                // so the lookup finds an existing resource.
                return context.getResources().getString(id);
            }
        }
        // Reached for a null context or an unknown key, so callers must null-check the result
        // before using it.
        return null;
    }

    @Override
    public ArrayList<String> getStringArray(String key) {
        // Do nothing.
        Logger.logError(TAG, "App Settings is not String Array.");
        // Returns null rather than an empty list, so a caller that iterates the result must check
        // for null first.
        return null;
    }

    /**
     * The key table is fixed at construction, so there is nothing to reset and the argument is
     * ignored.
     */
    @Override
    public void reset(Object source) {
        // Do nothing.
    }
}
