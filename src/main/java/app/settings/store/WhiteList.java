/*
 * Classifies a URL into one of the WhiteListType display categories by matching it against three
 * domain lists: with logo, without logo and keep display. The lists come from a JSON string stored
 * under the "whiteList" preference, or from the app's string-array resources when that string is
 * absent, empty or fails to parse. reset replaces the lists with a new JSON string and saves it.
 * getWhiteListType compiles each list entry into OriginRule objects through addOrigin when needed,
 * then tests the URL against the with-logo, without-logo and keep-display rules in that order, so
 * the first list that matches decides the type.
 */
package app.settings.store;

import android.content.Context;
import android.net.Uri;

import com.nttdocomo.dshopping.R;

import app.webview.util.Logger;
import app.webview.util.PreferenceUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the three domain lists through SettingInfo.getStringArray; integer and string lookups are
 * not supported and only log an error.
 */
public class WhiteList implements SettingInfo {

    private final static String TAG = WhiteList.class.getSimpleName();

    /**
     * Compiled rules for each list, filled by getWhiteListType. The three being empty together is
     * the signal to compile them.
     */
    private ArrayList<OriginRule> withLogoRules = new ArrayList<>();
    private ArrayList<OriginRule> withoutLogoRules = new ArrayList<>();
    private ArrayList<OriginRule> keepDisplayRules = new ArrayList<>();

    /**
     * Raw pattern strings for each list. The constructor, loadDefaults and reset each assign all
     * three together, so the lists always come from the same source.
     */
    private ArrayList<String> withLogoDomains = null;
    private ArrayList<String> notLogoDomains = null;
    private ArrayList<String> keepDisplayDomains = null;

    /**
     * Used to read and write the preference and the resources; getStringArray returns null while
     * it is null.
     */
    Context context = null;

    public WhiteList(Context context) {
        this.context = context;

        // A stored JSON string takes priority over the bundled resources. The parsed lists are
        // only adopted when parsing succeeds, so a bad stored value falls back to the defaults
        // instead of leaving half-filled lists.
        String whiteList = PreferenceUtils.getString(context, "whiteList");

        if(whiteList != null && !"".equals(whiteList)){
            ArrayList<String> withLogo    = new ArrayList<String>();
            ArrayList<String> notLogo     = new ArrayList<String>();
            ArrayList<String> keepDisplay = new ArrayList<String>();

            if(parseWhiteList(whiteList, withLogo, notLogo, keepDisplay)){
                withLogoDomains = withLogo;
                notLogoDomains = notLogo;
                keepDisplayDomains = keepDisplay;
                return;
            }
        }
        // configファイルから設定値を取得する
        loadDefaults(context);
    }

    private void addOrigin(String exp, ArrayList<OriginRule> rules) {
        if (rules == null) {
            return;
        }

        try {
            // process special "all access" rule
            if (exp.compareTo("*") == 0) {
                Logger.logDebug(TAG, "All access.");
            }
            else {
                // construct an address pattern from the exception rule string and add to whitelist
                Pattern pattern = Pattern.compile("^((\\*|[A-Za-z-]+):(//)?)?(\\*|((\\*\\.)?[^*/:]+))?(:(\\d+))?(/.*)?");
                Matcher matcher = pattern.matcher(exp);

                if (matcher.matches()) {
                    String scheme = matcher.group(2);
                    String host = matcher.group(4);
                    // file and content URIs usually carry no host, so a missing host becomes the
                    // "*" wildcard here instead of failing later in OriginRule.
                    if ("file".equals(scheme) || "content".equals(scheme)) {
                        if (host == null) {
                            host = "*";
                        }
                    }
                    String port = matcher.group(8);
                    String path = matcher.group(9);
                    // With no scheme, the pattern applies to both web schemes, so "example.com"
                    // yields two rules: one for http and one for https.
                    if (scheme == null) {
                        rules.add(new OriginRule("http", host, port, path));
                        rules.add(new OriginRule("https", host, port, path));
                    }
                    else {
                        rules.add(new OriginRule(scheme, host, port, path));
                    }
                }
            }
        } catch (Exception e) {
            Logger.logDebugFormat(TAG, "Can not add origin: %s", exp);
        }
    }

    /**
     * This class manages an individual rule that defines an URI that should be allowed by this whitelist.
     */
    private class OriginRule {

        /**
         * A null pattern or port means that component is not checked at all when matching.
         */
        public Pattern schemePattern;
        public Pattern hostPattern;
        public Pattern pathPattern;
        public Integer port;

        /**
         * Given a pattern, create an OriginRule object that represents that pattern.
         *
         * @throws MalformedURLException if the port is not a number
         */
        public OriginRule(String scheme, String host, String port, String path) throws MalformedURLException {
            // A port outside the int range surfaces as MalformedURLException. A null host throws
            // NullPointerException from startsWith; addOrigin catches both.
            try {

                // Check for standalone "*" pattern, which allows all
                if (scheme == null || "*".equals(scheme)) {
                    this.schemePattern = null;
                }
                else {
                    this.schemePattern = Pattern.compile(toRegex(scheme, false), Pattern.CASE_INSENSITIVE);
                }

                // Check for standalone "*" pattern, which allows all
                if ("*".equals(host)) {
                    this.hostPattern = null;
                }
                else {
                    if (host.startsWith("*.")) {
                        // The "*." prefix accepts the bare domain and any subdomain.
                        // "*.example.com" matches "example.com" and "a.b.example.com" but not
                        // "badexample.com", because the optional group must end in a dot.
                        this.hostPattern = Pattern.compile("([a-z0-9.-]*\\.)?" + toRegex(host.substring(2), false), Pattern.CASE_INSENSITIVE);
                    }
                    else {
                        // Other hosts must match exactly apart from letter case, with dots escaped
                        // by toRegex.
                        this.hostPattern = Pattern.compile(toRegex(host, false), Pattern.CASE_INSENSITIVE);
                    }
                }

                // Check for standalone "*" pattern, which allows all
                if (port == null || "*".equals(port)) {
                    this.port = null;
                } else {
                    // Parsed in radix 10. Digits beyond the int range throw NumberFormatException,
                    // which is rethrown below as MalformedURLException.
                    this.port = Integer.parseInt(port, 10);
                }

                // Check for standalone "/*" pattern, which allows all
                if (path == null || "/*".equals(path)) {
                    this.pathPattern = null;
                } else {
                    this.pathPattern = Pattern.compile(toRegex(path, true));
                }
            } catch (NumberFormatException e) {
                throw new MalformedURLException("Port must be a number");
            }
        }

        /**
         * Convert rule from our simplified pattern rules to real regular expression.
         */
        private String toRegex(String expression, boolean wildCardAsDot) {
            // Prefixes each character from the metacharacter list with a backslash, so "a.b"
            // becomes "a\.b". With wildCardAsDot, a '.' is emitted before each '*', turning it
            // into ".*". Without it, '*' is copied as is.
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);
                if (c == '*' && wildCardAsDot) {
                    regex.append(".");
                }
                else if ("\\.[]{}()^$?+|".indexOf(c) > -1) {
                    regex.append('\\');
                }
                regex.append(c);
            }
            return regex.toString();
        }

        /**
         * Determine if given URI is allowed by this rule.
         */
        public boolean matches(Uri uri) {
            boolean status = false;

            try {

                // Check for scheme
                status = (this.schemePattern == null || schemePattern.matcher(uri.getScheme()).matches());

                // Check for host
                status = status && (this.hostPattern == null || hostPattern.matcher(uri.getHost()).matches());

                // Check for port
                status = status && (this.port == null || this.port.equals(uri.getPort()));

                // Check for path
                status = status && (this.pathPattern == null || this.pathPattern.matcher(uri.getPath()).matches());

            } catch (Exception e) {
                Logger.logDebug(TAG, e.toString());
                return false;
            }

            return status;
        }
    }

    /**
     * Returns true at the first rule that matches. A null list counts as a match; an empty list
     * counts as no match.
     */
    private boolean matchesOrigin(String url, ArrayList<OriginRule> rules) {
        if (rules == null) {
            return true;
        }

        Uri uri = Uri.parse(url);
        for (OriginRule rule : rules) {
            if (rule.matches(uri)) {
                return true;
            }
        }
        return false;
    }

    private void loadDefaults(Context context) {
        // Wraps each resource array in a new ArrayList, giving resizable lists of the same type
        // that parseWhiteList produces.
        withLogoDomains = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.whitelist_with_logo)));
        notLogoDomains = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.whitelist_not_logo)));
        keepDisplayDomains = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.whitelist_keep_display)));
    }

    /**
     * Fills the three caller-supplied lists from the JSON keys headerDomainList,
     * noneHeaderDomainList and keepDisplayDomainList. A missing or null key leaves its list empty,
     * and empty entries are skipped. For example, {"headerDomainList":["*.example.com",""]} fills
     * only withLogo, with one entry. Returns false on empty input or any JSON error; the lists may
     * then already hold some entries, which callers discard.
     */
    private boolean parseWhiteList(String whiteList, ArrayList<String> withLogo, ArrayList<String> notLogo, ArrayList<String> keepDisplay) {
        if(whiteList == null || "".equals(whiteList)){
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(whiteList);

            if (!jsonObject.isNull("headerDomainList")) {
                JSONArray list_with_logo = jsonObject.getJSONArray("headerDomainList");
                for (int i =0; i < list_with_logo.length(); i ++){
                    String url = list_with_logo.getString(i);
                    if(url != null && !"".equals(url)){
                        withLogo.add(url);
                    }
                }
            }


            if (!jsonObject.isNull("noneHeaderDomainList")) {
                JSONArray list_not_logo = jsonObject.getJSONArray("noneHeaderDomainList");
                for (int i =0; i < list_not_logo.length(); i ++){
                    String url = list_not_logo.getString(i);
                    if(url != null && !"".equals(url)){
                        notLogo.add(url);
                    }
                }
            }

            if (!jsonObject.isNull("keepDisplayDomainList")) {
                JSONArray list_keep_display = jsonObject.getJSONArray("keepDisplayDomainList");
                for (int i =0; i < list_keep_display.length(); i ++){
                    String url = list_keep_display.getString(i);
                    if(url != null && !"".equals(url)){
                        keepDisplay.add(url);
                    }
                }
            }

        } catch (JSONException e) {
            Logger.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Integer lookups are not supported: this logs and returns 0 for any name.
     */
    @Override
    public int getInt(String info_name) {
        Logger.logError(TAG, "WhiteList is not integer.");
        return 0;
    }

    @Override
    public ArrayList<String> getStringArray(String info_name) {
        // Returns the field's own list, not a copy, so a caller's changes show up in later reads.
        // An unknown name logs and returns null.
        Logger.logEnter(info_name);
        ArrayList<String> result = null;

        if(context == null){
            Logger.logError(TAG, "Context is null.");
            return  null;
        }

        switch (info_name) {
            case "whitelist_with_logo":
                result = withLogoDomains;
                break;
            case "whitelist_not_logo":
                result = notLogoDomains;
                break;
            case "whitelist_keep_display":
                result = keepDisplayDomains;
                break;
            default:
                Logger.logError(TAG, "Unsupported info type.");
                break;
        }

        return result;
    }

    @Override
    public void reset(Object value) {
        // A non-String value throws ClassCastException. A null or unparsable value leaves the
        // lists, rules and stored preference unchanged. On success, the rules are emptied so
        // getWhiteListType recompiles them, and the JSON is saved under the same "whiteList" key
        // the constructor reads.
        Logger.logEnter(value);

        if(value != null){
            String whiteList = (String) value;
            ArrayList<String> withLogo    = new ArrayList<String>();
            ArrayList<String> notLogo     = new ArrayList<String>();
            ArrayList<String> keepDisplay = new ArrayList<String>();

            if(parseWhiteList(whiteList, withLogo, notLogo, keepDisplay)){
                withLogoDomains = withLogo;
                notLogoDomains = notLogo;
                keepDisplayDomains = keepDisplay;
                // 新しいリストからルールを作り直す
                withLogoRules = new ArrayList<>();
                withoutLogoRules = new ArrayList<>();
                keepDisplayRules = new ArrayList<>();

                PreferenceUtils.putString(context, "whiteList", whiteList);
            }

        }

    }

    @Override
    public String getString(String info_name) {
        Logger.logError(TAG, "WhiteList is not String.");
        return null;
    }

    /**
     * Result categories of getWhiteListType. Each list has a plain variant and an ID-server
     * variant; the ID-server variant is chosen when the host ends in the ID-server suffix. BROWSER
     * means no list matched or the URL is not http or https.
     */
    public enum WhiteListType{
        WHITE_LIST_TYPE_WITH_LOGO,
        WHITE_LIST_TYPE_WITHOUT_LOGO,
        WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITH_LOGO,
        WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITHOUT_LOGO,
        WHITE_LIST_TYPE_BROWSER,
        WHITE_LIST_TYPE_KEEP_DISPLAY,
        WHITE_LIST_TYPE_DOCOMO_ID_SERVER_KEEP_DISPLAY
    };

    /**
     * Rules are built from the lists returned by the "WhiteListInfo" section of AppSettings, not
     * read directly from this instance's fields.
     */
    public WhiteListType getWhiteListType(String url)
    {
        Logger.logEnter(url);


        // The rules are compiled on the first call only. If every list compiles to no rules, for
        // example when all lists are empty, this runs again on each call. A later reset drops the
        // rules, so the next call rebuilds them from the new lists.
        if ( (withLogoRules.size() == 0) && (withoutLogoRules.size() == 0) && (keepDisplayRules.size() == 0) )
        {
            // まだ初期化がされていないのでここで実行します。
            ArrayList<String> whitelist_logo = AppSettings.getInstance().getProvider().getSection("WhiteListInfo").getStringArray("whitelist_with_logo");
            ArrayList<String> whitelist_nologo = AppSettings.getInstance().getProvider().getSection("WhiteListInfo").getStringArray("whitelist_not_logo");
            ArrayList<String> whitelist_keep_display = AppSettings.getInstance().getProvider().getSection("WhiteListInfo").getStringArray("whitelist_keep_display");

            int i;
            for(i = 0; i < whitelist_logo.size(); i++){
                addOrigin(whitelist_logo.get(i), withLogoRules);
            }
            for(i = 0; i < whitelist_nologo.size(); i++){
                addOrigin(whitelist_nologo.get(i), withoutLogoRules);
            }
            for(i = 0; i < whitelist_keep_display.size(); i++){
                addOrigin(whitelist_keep_display.get(i), keepDisplayRules);
            }
        }
        // A URL without a scheme, such as "example.com/x", has a null scheme and falls through to
        // the browser case below.
        Uri loadUri = Uri.parse(url);
        if (loadUri != null)
        {
            // This single https host is classed as keep display before any list is consulted, so
            // list entries cannot change its category.
            if ("https".equals(loadUri.getScheme()) && "docs.google.com".equals(loadUri.getHost()))
            {
                return WhiteListType.WHITE_LIST_TYPE_KEEP_DISPLAY;
            }
        }

        // Non-web schemes, such as mailto, go straight to the browser category. The scheme
        // comparison is case-sensitive.
        if (!"http".equals(loadUri.getScheme()) && !"https".equals(loadUri.getScheme())) {
            return WhiteListType.WHITE_LIST_TYPE_BROWSER;
        }

        String host = loadUri.getHost();
        Logger.logDebug(TAG, host);
        if(host != null) {
            if (withLogoRules != null && matchesOrigin(url, withLogoRules)) {

                if (host.endsWith(".id-server.example") == true) {
                    return WhiteListType.WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITH_LOGO;

                } else{
                    return WhiteListType.WHITE_LIST_TYPE_WITH_LOGO;

                }
            }


            if (withoutLogoRules != null && matchesOrigin(url, withoutLogoRules)) {

                if (host.endsWith(".id-server.example") == true) {
                    return WhiteListType.WHITE_LIST_TYPE_DOCOMO_ID_SERVER_WITHOUT_LOGO;

                } else{
                    return WhiteListType.WHITE_LIST_TYPE_WITHOUT_LOGO;

                }
            }

            if (keepDisplayRules != null && matchesOrigin(url, keepDisplayRules)) {

                if (host.endsWith(".id-server.example") == true) {
                    return WhiteListType.WHITE_LIST_TYPE_DOCOMO_ID_SERVER_KEEP_DISPLAY;

                } else{
                    return WhiteListType.WHITE_LIST_TYPE_KEEP_DISPLAY;

                }
            }

            // An http or https URL whose host matches none of the three lists.
            return WhiteListType.WHITE_LIST_TYPE_BROWSER;
        }

        // Reached when an http or https URL has no host.
        return WhiteListType.WHITE_LIST_TYPE_BROWSER;
    }
}
