package app.settings.store;

/**
 * Saving the settings.
 */
public class ConfigValues {
    /**
     * URL the WebView opens at launch.
     */
    public String launchUrl;
    /**
     * Kind of launch, e.g. launchNormal, launchScheme or launchPush.
     */
    public String launchKind;
    /**
     * Message ID of the push notification that opened the app.
     */
    public String pushMessageId;
    /**
     * Service ID of that push notification.
     */
    public String pushServiceId;
    /**
     * Time the push notification was received.
     */
    public String pushReceivedTime;
    /**
     * Time the push notification was opened.
     */
    public String pushOpenTime;
}
