/*
 * Holds one SettingInfo source per section and hands it out by section name. init must run first
 * with a non-null context, which builds all five sources. getSection then maps each
 * SettingsProvider constant to its source. Before init, or after init with a null context, every
 * lookup returns null.
 */
package app.settings.store;

import android.content.Context;

import app.webview.util.Logger;

/**
 * Store/Settings.
 */
public class SettingsProviderImpl implements SettingsProvider {
    private static final String TAG = SettingsProviderImpl.class.getSimpleName();

    /**
     * Also serves as the initialized flag that getSection checks before any lookup.
     */
    private Context context = null;

    /** Color.*/
    private SettingInfo colorSource = null;
    /** Message.*/
    private SettingInfo wordingSource = null;
    /** URL.*/
    private SettingInfo urlSource = null;
    /** White list.*/
    private SettingInfo whiteListSource = null;
    /** App Settings.*/
    private SettingInfo appSettingSource = null;

    @Override
    public void init(Context context) {
        // With a null context all sources stay null, and getSection returns null for every type.
        this.context = context;
        if (this.context != null) {
            // Calling init again replaces every source with a new instance built on the new
            // context.
            colorSource = new ColorSource(context);
            wordingSource = new Wording(context);
            urlSource = new UrlSource(context);
            whiteListSource = new WhiteList(context);
            appSettingSource = new ApplicationSettingSource(context);
        }
    }

    @Override
    public SettingInfo getSection(String sourceType) {
        Logger.logEnter(sourceType);
        if (this.context == null) {
            Logger.logError(TAG, "Context is null.");
            return null;
        }
        if (sourceType == null || "".equals(sourceType)) {
            Logger.logError(TAG, "infoType is error.");
            return null;
        }

        // A switch on a null String throws a NullPointerException, which is why the null check
        // above must come first.
        switch (sourceType) {

        case SettingsProviderImpl.WORDING_INFO:
            return wordingSource;


        case SettingsProviderImpl.COLOR_INFO:
            return colorSource;


        case SettingsProviderImpl.URL_INFO:
            return urlSource;


        case SettingsProviderImpl.WHITE_LIST_INFO:
            return whiteListSource;


        case SettingsProviderImpl.APPLICATION_SETTING_INFO:
            return appSettingSource;


        // Unknown section names end here and return null.
        default:
            break;
        }
        return null;
    }
}
