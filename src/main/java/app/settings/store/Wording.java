/*
 * Maps setting keys for user-facing text to Android string resources and resolves them through the
 * Context's resources. The constructor builds the key-to-id table once, and nothing here changes
 * it afterwards. getString looks a key up and returns the resource text; the other SettingInfo
 * methods are unsupported, and reset does nothing.
 */
package app.settings.store;

import android.content.Context;

import com.nttdocomo.dshopping.R;

import app.webview.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only string lookups are supported. Integer and array lookups log an error and return 0 or null,
 * and reset ignores its argument.
 */
public class Wording implements SettingInfo {

    private static final String TAG = Wording.class.getSimpleName();

    /**
     * Needed to turn resource ids into text; while it is null, every getString call returns null.
     */
    Context context = null;

    /**
     * Keys are the names callers pass to getString; values are R.string ids. A key absent from
     * this table makes getString return null instead of throwing.
     */
    HashMap<String, Integer> wordingIds = null;

    public Wording(Context context) {
        this.context = context;
        // HashMap.put replaces the id of a key that is already present, so if the same key were
        // put twice, only the later entry would be kept.
        wordingIds = new HashMap<>();
        // The key and the resource name differ here: callers asking for str_acceptance_next get
        // the str_agree_term_start_app text.
        wordingIds.put("str_acceptance_next",
                R.string.str_agree_term_start_app);
        wordingIds.put("str_menu_term_title",
                R.string.str_menu_term_title);
        wordingIds.put("str_acceptance_detail_back",
                R.string.str_acceptance_detail_back);
        wordingIds.put("str_tutorial_start_term",
                R.string.str_tutorial_start_term);

        // Label for the header close control.
        wordingIds.put("str_header_close",
                R.string.str_header_close);

        // Title, body and agreement texts of the push setting screen.
        wordingIds.put("str_push_setting_title",
                R.string.str_push_setting_title);

        wordingIds.put("str_push_setting_body",
                R.string.str_push_setting_body);

        wordingIds.put("str_push_setting_agreement",
                R.string.str_push_setting_agreement);
        // Labels of the app information screen. The title keys below pair with the name keys here,
        // one caption and one value per row.
        wordingIds.put("str_app_info_title",
                R.string.str_app_info_title);
        wordingIds.put("str_app_info_application_name",
                R.string.str_app_info_application_name);
        wordingIds.put("str_app_info_offer_name",
                R.string.str_app_info_offer_name);
        wordingIds.put("str_app_info_version_name",
                R.string.str_app_info_version_name);
        wordingIds.put("str_oss_license_btn_name",
                R.string.str_oss_license_btn_name);
        wordingIds.put("str_oss_license_title",
                R.string.str_oss_license_title);

        wordingIds.put("str_app_info_application_title",
                R.string.str_app_info_application_title);
        wordingIds.put("str_app_info_offer_title",
                R.string.str_app_info_offer_title);
        wordingIds.put("str_app_info_version_title",
                R.string.str_app_info_version_title);

        // Seven menu item labels, looked up by the numeric suffix 1 to 7.
        wordingIds.put("str_menu_list_item_1",
                R.string.str_menu_list_item_1);
        wordingIds.put("str_menu_list_item_2",
                R.string.str_menu_list_item_2);
        wordingIds.put("str_menu_list_item_3",
                R.string.str_menu_list_item_3);
        wordingIds.put("str_menu_list_item_4",
                R.string.str_menu_list_item_4);
        wordingIds.put("str_menu_list_item_5",
                R.string.str_menu_list_item_5);
        wordingIds.put("str_menu_list_item_6",
                R.string.str_menu_list_item_6);
        wordingIds.put("str_menu_list_item_7",
                R.string.str_menu_list_item_7);

        // Body and skip-button texts of the login prompt.
        wordingIds.put("str_dlogin_body",
                R.string.str_dlogin_body);
        wordingIds.put("str_dlogin_btn_skip",
                R.string.str_dlogin_btn_skip);
        // Each dialog has title, body and positive-button keys. Only the network error and
        // out-of-range dialogs also have a negative button.
        wordingIds.put("str_dialog_update_title",
                R.string.str_dialog_update_title);
        wordingIds.put("str_dialog_update_body",
                R.string.str_dialog_update_body);
        wordingIds.put("str_dialog_update_positive_btn",
                R.string.str_dialog_update_positive_btn);
        wordingIds.put("str_dialog_network_err_title",
                R.string.str_dialog_network_err_title);
        wordingIds.put("str_dialog_network_err_body",
                R.string.str_dialog_network_err_body);
        wordingIds.put("str_dialog_network_err_positive_btn",
                R.string.str_dialog_network_err_positive_btn);
        wordingIds.put("str_dialog_network_err_negative_btn",
                R.string.str_dialog_network_err_negative_btn);
        wordingIds.put("str_dialog_out_of_range_err_title",
                R.string.str_dialog_out_of_range_err_title);
        wordingIds.put("str_dialog_out_of_range_err_body",
                R.string.str_dialog_out_of_range_err_body);
        wordingIds.put("str_dialog_out_of_range_err_positive_btn",
                R.string.str_dialog_out_of_range_err_positive_btn);
        wordingIds.put("str_dialog_out_of_range_err_negative_btn",
                R.string.str_dialog_out_of_range_err_negative_btn);
        wordingIds.put("str_dialog_push_setting_err_title",
                R.string.str_dialog_push_setting_err_title);
        wordingIds.put("str_dialog_push_setting_err_body",
                R.string.str_dialog_push_setting_err_body);
        wordingIds.put("str_dialog_push_setting_err_positive_btn",
                R.string.str_dialog_push_setting_err_positive_btn);
        wordingIds.put("str_dialog_internal_err_title",
                R.string.str_dialog_internal_err_title);
        wordingIds.put("str_dialog_internal_err_body",
                R.string.str_dialog_internal_err_body);
        wordingIds.put("str_dialog_internal_err_positive_btn",
                R.string.str_dialog_internal_err_positive_btn);
        wordingIds.put("str_dialog_mobile_setting_err_title",
                R.string.str_dialog_mobile_setting_err_title);
        wordingIds.put("str_dialog_mobile_setting_err_body",
                R.string.str_dialog_mobile_setting_err_body);
        wordingIds.put("str_dialog_mobile_setting_err_positive_btn",
                R.string.str_dialog_mobile_setting_err_positive_btn);
        wordingIds.put("str_dialog_cooperation_err_title",
                R.string.str_dialog_cooperation_err_title);
        wordingIds.put("str_dialog_cooperation_err_body",
                R.string.str_dialog_cooperation_err_body);
        wordingIds.put("str_dialog_cooperation_err_positive_btn",
                R.string.str_dialog_cooperation_err_positive_btn);
        wordingIds.put("str_dialog_get_versionup_err_title",
                R.string.str_dialog_get_versionup_err_title);
        wordingIds.put("str_dialog_get_versionup_err_body",
                R.string.str_dialog_get_versionup_err_body);
        wordingIds.put("str_dialog_get_versionup_err_positive_btn",
                R.string.str_dialog_get_versionup_err_positive_btn);
        wordingIds.put("str_dialog_get_versionup_out_of_range_err_title",
                R.string.str_dialog_get_versionup_out_of_range_err_title);
        wordingIds.put("str_dialog_get_versionup_out_of_range_err_body",
                R.string.str_dialog_get_versionup_out_of_range_err_body);
        wordingIds.put("str_dialog_get_versionup_out_of_range_err_positive_btn",
                R.string.str_dialog_get_versionup_out_of_range_err_positive_btn);
        wordingIds.put("str_dialog_idmanager_update_err_title",
                R.string.str_dialog_idmanager_update_err_title);
        wordingIds.put("str_dialog_idmanager_update_err_body",
                R.string.str_dialog_idmanager_update_err_body);
        wordingIds.put("str_dialog_idmanager_update_err_positive_btn",
                R.string.str_dialog_idmanager_update_err_positive_btn);
        wordingIds.put("str_dialog_change_idmanager_info_err_title",
                R.string.str_dialog_change_idmanager_info_err_title);
        wordingIds.put("str_dialog_change_idmanager_info_err_body",
                R.string.str_dialog_change_idmanager_info_err_body);
        wordingIds.put("str_dialog_change_idmanager_info_err_positive_btn",
                R.string.str_dialog_change_idmanager_info_err_positive_btn);

        // Texts for the push notification channel: its name and its description.
        wordingIds.put("str_push_setting_channel_name",
                R.string.str_push_setting_channel_name);

        wordingIds.put("str_push_setting_channnel_description",
                R.string.str_push_setting_channel_description);
    }

    /**
     * Returns 0 for every key after logging, so a caller cannot tell this result apart from a real
     * value of 0.
     */
    @Override
    public int getInt(String info_name) {
        Logger.logError(TAG, "Wording is not integer.");
        return 0;
    }

    @Override
    public ArrayList<String> getStringArray(String info_name) {
        // Returns null for every key after logging.
        Logger.logError(TAG, "Wording is not String Array.");
        return null;
    }

    /**
     * Ignores its argument; the table keeps the entries built in the constructor.
     */
    @Override
    public void reset(Object value) {

    }

    /**
     * Returns null when the context is null or the key is unknown. Otherwise, Resources.getString
     * resolves the id for the current locale and configuration.
     */
    @Override
    public String getString(String info_name) {
        Logger.logEnter(info_name);

        if(context !=null){
            // Integer rather than int, so an absent key yields null instead of failing on
            // unboxing.
            Integer value = wordingIds.get(info_name);
            if(value != null){
                return context.getResources().getString(value);
            }
        }
        return null;
    }
}
