package app.settings.store;

import android.content.Context;

/**
 * Setting information.
 */
public interface SettingsProvider {
    /** App Settings acquisition. */
    final static String APPLICATION_SETTING_INFO = "ApplicationSettingInfo";
    /** White list. */
    final static String WHITE_LIST_INFO = "WhiteListInfo";
    /** Color resources.*/
    final static String COLOR_INFO = "ColorInfo";
    /** URL resources.*/
    final static String URL_INFO = "UrlInfo";
    /** Wording resources.*/
    final static String WORDING_INFO = "WordingInfo";
    /**
     * Initialization.
     * @param context Context.
     */
    void init(Context context);
    /**
     * Obtain the resource settings.
     * @param sourceType Acquisition settings.
     * @return Setting resources.
     */
    SettingInfo getSection(String sourceType);
}
