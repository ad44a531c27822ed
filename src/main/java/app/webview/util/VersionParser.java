package app.webview.util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionParser {

    /**
     * Method returns version map which only contains SHA2 version of the application
     *
     * @param webContent JSON version sent from web
     * @return HashMap of string values, only the key SHA2 is returned
     */
    public static HashMap<String, String> parseVersionMap(final String webContent) {

        // Never returns null. Empty or null input, invalid JSON, an absent or null key, or an
        // empty value all give an empty map.
        HashMap<String, String> mapVersion = new HashMap<String, String>();

        if (webContent != null && !"".equals(webContent)) {
            try {
                JSONObject webVersion = new JSONObject(webContent);

                // isNull is true both for a missing key and for an explicit JSON null.
                if (!webVersion.isNull("version_SHA2")) {
                    String strVersionSHA2 = webVersion.getString("version_SHA2");
                    if (strVersionSHA2 != null && !"".equals(strVersionSHA2)) {
                        mapVersion.put("SHA2", strVersionSHA2);
                    }
                }
            } catch (JSONException ex) {
                Logger.logException(ex);
            }
        }

        return mapVersion;
    }

}
