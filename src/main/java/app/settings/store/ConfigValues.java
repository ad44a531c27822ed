package app.settings.store;

/**
 * Saving the settings.
 */
public class ConfigValues {
    /**
     * Primary value.
     */
    public String primaryValue;
    /**
     * Secondary value
     */
    public String secondaryValue;
    /**
     * Tertiary value.
     */
    public String tertiaryValue;
    /**
     * Quaternary value.
     */
    public String quaternaryValue;
    /**
     * Quinary value.
     */
    public String quinaryValue;
    /**
     * Senary value.
     */
    public String senaryValue;
}
