/*
 * Maps color setting keys to Android color resource IDs and returns the resolved color as an int.
 * The constructor fills a fixed key-to-ID table once. getInt looks the key up and picks the color
 * API that fits the running SDK level. String and string-array lookups are unsupported and only
 * log an error. SettingsProviderImpl.init creates one instance and getSection hands it out for the
 * color section.
 */
package app.settings.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import app.webview.util.Logger;

import com.nttdocomo.dshopping.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Color resource values.
 */
public class ColorSource implements SettingInfo {
    /**
     * Log tag for the error messages written by getString and getStringArray.
     */
    private static final String TAG = ColorSource.class.getSimpleName();

    /** Context. */
    Context context = null;
    /** Color resource ID. */
    HashMap<String, Integer> colorResourceIds = null;

    /**
     * Constructor.
     * @param context Context.
     */
    public ColorSource(Context context) {
        // A null context is accepted, in which case getInt returns 0 for every key.
        this.context = context;
        // Color resource IDs.
        colorResourceIds = new HashMap<String, Integer>();
        // Keys are the names callers pass to getInt, and an unlisted key yields 0.
        colorResourceIds.put("clr_splash_background", R.color.clr_splash_background);
        colorResourceIds.put("clr_tutorial_skip_background", R.color.clr_tutorial_skip_background);
        colorResourceIds.put("clr_tutorial_skip_text", R.color.clr_tutorial_skip_text);
        colorResourceIds.put("clr_section_line", R.color.clr_section_line);
        colorResourceIds.put("clr_acceptance_title_text", R.color.clr_acceptance_title_text);
        colorResourceIds.put("clr_acceptance_body_text", R.color.clr_acceptance_body_text);
        colorResourceIds.put("clr_acceptance_detail_back_btn_background", R.color.clr_acceptance_detail_back_btn_background);
        colorResourceIds.put("clr_acceptance_detail_back_btn_text", R.color.clr_acceptance_detail_back_btn_text);
        colorResourceIds.put("clr_header_background", R.color.clr_header_background);
        colorResourceIds.put("clr_progress_startColor", R.color.clr_progress_startColor);
        colorResourceIds.put("clr_progress_endColor", R.color.clr_progress_endColor);
        colorResourceIds.put("clr_header_close_btn", R.color.clr_header_close_btn);
        colorResourceIds.put("clr_progress_background", R.color.clr_progress_background);
        colorResourceIds.put("clr_menu_list_background", R.color.clr_menu_list_background);
        colorResourceIds.put("clr_push_setting_chkbox", R.color.clr_push_setting_chkbox);
        // This key reads the clr_menu_header_title_text resource, so editing that resource changes
        // the value returned here as well.
        colorResourceIds.put("clr_push_setting_title_text", R.color.clr_menu_header_title_text);
        colorResourceIds.put("clr_push_setting_body_text", R.color.clr_push_setting_body_text);
        colorResourceIds.put("clr_push_setting_agreement_text", R.color.clr_push_setting_agreement_text);
        colorResourceIds.put("clr_app_info_title_text", R.color.clr_app_info_title_text);
        colorResourceIds.put("clr_app_info_body_text", R.color.clr_app_info_body_text);
        colorResourceIds.put("clr_app_info_btn_background", R.color.clr_app_info_btn_background);
        colorResourceIds.put("clr_app_info_btn_text", R.color.clr_app_info_btn_text);
        colorResourceIds.put("clr_oss_license_body_text", R.color.clr_oss_license_body_text);
        colorResourceIds.put("clr_push_setting_section_line", R.color.clr_push_setting_section_line);
        colorResourceIds.put("clr_menu_list_section_line", R.color.clr_menu_list_section_line);
        colorResourceIds.put("clr_menu_list_text", R.color.clr_menu_list_text);
        // This key and clr_header_background read the same resource, so both always return the
        // same color.
        colorResourceIds.put("clr_menu_header_background", R.color.clr_header_background);
        colorResourceIds.put("clr_menu_list_push_background", R.color.clr_menu_list_push_background);
        colorResourceIds.put("clr_menu_list_selected_background", R.color.clr_menu_list_selected_background);
        colorResourceIds.put("clr_menu_list_sidemenu_icon_divider", R.color.clr_menu_list_sidemenu_icon_divider);
        colorResourceIds.put("clr_footer_icon_active", R.color.clr_footer_icon_active);
        colorResourceIds.put("clr_footer_icon_inactive", R.color.clr_footer_icon_inactive);
        colorResourceIds.put("clr_footer_background", R.color.clr_footer_background);
        colorResourceIds.put("clr_loading_icon", R.color.clr_loading_icon);
        colorResourceIds.put("clr_dlogin_body_text", R.color.clr_dlogin_body_text);
        colorResourceIds.put("clr_dlogin_btn_text_active", R.color.clr_dlogin_btn_text_active);
        colorResourceIds.put("clr_dlogin_btn_background", R.color.clr_dlogin_btn_background);
        colorResourceIds.put("clr_dialog_btn_text", R.color.clr_dialog_btn_text);
        colorResourceIds.put("clr_tutorial_start_term_normal", R.color.clr_tutorial_start_term_normal);
        colorResourceIds.put("clr_tutorial_start_term_select", R.color.clr_tutorial_start_term_select);
        colorResourceIds.put("clr_agree_term_start_app_background_normal", R.color.clr_agree_term_start_app_background_normal);
        colorResourceIds.put("clr_agree_term_start_app_text", R.color.clr_agree_term_start_app_text);
        colorResourceIds.put("clr_acceptance_background", R.color.clr_acceptance_background);
        colorResourceIds.put("clr_acceptance_bar_open_background_normal", R.color.clr_acceptance_bar_open_background_normal);
        colorResourceIds.put("clr_acceptance_bar_open_background_select", R.color.clr_acceptance_bar_open_background_select);
        colorResourceIds.put("clr_acceptance_fotter_section_line", R.color.clr_acceptance_fotter_section_line);
        colorResourceIds.put("clr_acceptance_section_line", R.color.clr_acceptance_section_line);
    }

    /**
     * Silences the lint warning for Context.getColor(int), which exists only from API 23; the SDK
     * check below keeps older devices off that call.
     */
    @SuppressLint("NewApi")
    @Override
    public int getInt(String key) {
        // Obtaining the color value from the color ID.
        Logger.logEnter(key);
        // Default returned when the context is null or the key is unknown. As an ARGB value, 0 is
        // fully transparent, so a missing key draws nothing instead of failing.
        int color = 0;
        if (context != null) {
            Integer id = colorResourceIds.get(key);
            if (id != null) {
                // Below API 23 (M) only the older Resources.getColor(int) exists. From M on,
                // Context.getColor resolves the color against the context's current theme.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    color = context.getResources().getColor(id);
                } else {
                    color = context.getColor(id);
                }
            }
        }
        // Holds either the resolved color or the 0 default set above.
        return color;
    }

    @Override
    public String getString(String key) {
        // Do nothing.
        Logger.logError(TAG, "Color is not String.");
        // Always null, because colors are served only as ints through getInt.
        return null;
    }

    @Override
    public ArrayList<String> getStringArray(String key) {
        // Do nothing.
        Logger.logError(TAG, "Color is not String Array.");
        // Always null, so a caller that iterates the result must check for null first.
        return null;
    }

    /**
     * The color table is fixed at construction, so the argument is ignored.
     */
    @Override
    public void reset(Object source) {
        // Do nothing.
    }
}
