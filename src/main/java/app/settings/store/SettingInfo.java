package app.settings.store;

import java.util.ArrayList;

/**
 * Setting resources.
 */
public interface SettingInfo {
    /**
     * Obtain settings (integer).
     * @param key Key.
     * @return Setting values.
     */
    int getInt(String key);
    /**
     * Obtain settings (Character string).
     * @param key Key.
     * @return Setting values.
     */
    String getString(String key);
    /**
     * Obtain settings (Character string array).
     * @param key Key.
     * @return Setting values.
     */
    ArrayList<String> getStringArray(String key);
    /**
     * Reset settings.
     * @param source Setting value.
     */
    void reset(Object source);
}
