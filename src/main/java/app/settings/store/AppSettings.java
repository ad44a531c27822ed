package app.settings.store;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.webview.util.AppUtils;
import app.webview.util.Logger;

import java.util.ArrayList;

/**
 * App Configuration information management class.
 */
public class AppSettings {
    /**
     * Logger tag for this class.
     */
    private static final String TAG = AppSettings.class.getSimpleName();
    /** Debug switch. */
    public static final boolean DEBUG = false;
    /**
     * Instance.
     */
    private static AppSettings instance = new AppSettings();

    private SettingsProvider provider = null;
    private ConfigValues info = null;
    private String easyLogin = null;
    private boolean loginFlag = false;

    private ArrayList<String> hostList = null;
    /**
     * Guards hostList only. The synchronized methods lock the instance instead, so host operations
     * never wait on user agent building or flag access, and the reverse.
     */
    private final Object lock = new Object();

    /**
     * Obtaining the instance.
     * @return Single instance.
     */
    public static AppSettings getInstance() {
        // The instance is created when the class loads, so this never returns null and needs no
        // locking.
        return instance;
    }

    /**
     * Clear the caches.
     */
    public void clearCache() {
        // After this the list is null. The next containsHost or addHost creates a new empty list,
        // so every host has to be added again.
        synchronized (lock) {
            Logger.logEnter();
            if (hostList != null) {
                hostList.clear();
                hostList = null;
            }
            Logger.logLeave();
        }
    }

    /**
     * Contains the host in the URL.
     * @param url site
     * @return true: Contains, false: Does not contain
     */
    public boolean containsHost(String url) {
        // A null or empty URL returns false before the lock is taken and before the list is
        // created.
        if (url == null || "".equals(url)) {
            return false;
        }
        synchronized (lock) {
            // Initialize the list.
            if (hostList == null) {
                // Created lazily so that a lookup after clearCache finds an empty list and returns
                // false.
                hostList = new ArrayList<String>();
            }

            // Any exception thrown while parsing or comparing is swallowed, and the URL is then
            // reported as not contained.
            try {
                Uri u = Uri.parse(url);
                if (u.getHost() != null && !"".equals(u.getHost())) {
                    for (String saved: hostList) {
                        if (saved.equals(u.getHost())) {
                            return true;
                        }
                    }
                }

            } catch (Exception e) {
                // Do nothing.
            }

            return false;
        }
    }

    /**
     * Obtaining the configuration values.
     * @return Configuration values.
     */
    public synchronized ConfigValues getInfo() {
        // Reads and writes of info share the instance monitor with setInfo.
        return info;
    }

    /**
     * Obtaining the configuration value providers.
     * @return Configuration value providers.
     */
    public SettingsProvider getProvider() {
        // Not synchronized. setProvider has to run before buildUserAgent, which dereferences the
        // provider without a null check.
        return provider;
    }

    /**
     * Generating the User Agent values.
     * @param context Context.
     * @param origin Scheme.
     * @return User Agent values.
     */
    synchronized public String buildUserAgent(Context context, String origin) {
        // Needs a provider whose application source returns a non-null "user_agent" template,
        // because the template is dereferenced below.
        SettingInfo appInfo = getProvider().getSection(SettingsProvider.APPLICATION_SETTING_INFO);
        String agent = null;
        // Setting the agent.
        boolean checkDev = false;
        agent = appInfo.getString("user_agent");
        // The model name.
        if (agent.contains("[DevName]")) {
            String modelName = Build.MODEL;
            agent = agent.replace("[DevName]", modelName);
            Logger.logDebug(TAG, "Model Name: " + modelName);
            checkDev = true;
        }
        // Replace Package.
        if (agent.contains("[PkgName]")) {
            String packageValue = context.getPackageName();
            agent = agent.replace("[PkgName]", packageValue);
            Logger.logDebug(TAG, "Package Name: " + packageValue);
        }
        // Version.
        if (agent.contains("[AppVer]")) {
            String version = AppUtils.getAppVersion(context);
            agent = agent.replace("[AppVer]", version);
            Logger.logDebug(TAG, "Version: " + version);
        }
        // Scheme.
        if (agent.contains("[Orig]")) {
            // String.replace rejects a null replacement, so origin must be non-null whenever the
            // template contains [Orig].
            agent = agent.replace("[Orig]", origin);
            Logger.logDebug(TAG, "[Orig]->" + origin);
        }
        // dlogin.
        if (easyLogin != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(agent);
            if (!checkDev) {
                // Add Model Name.
                builder.append("/");
                builder.append(Build.MODEL);
            }

            builder.append(easyLogin);
            agent = builder.toString();
            Logger.logDebug(TAG, "EasyLogin: " + easyLogin);
        }
        Logger.logDebug(TAG, "UserAgent: " + agent);

        return agent;
    }

    /**
     * Checking the login.
     * @return true: Successful login. false: Unsuccessful login.
     */
    public synchronized boolean isLoginFlag() {
        return loginFlag;
    }

    /**
     * Setting the configuration values.
     * @param info Settings.
     */
    public synchronized void setInfo(ConfigValues info) {
        this.info = info;
    }

    /**
     * Setting the easy login value appended to the User Agent.
     * @param islogined Easy login value.
     */
    public synchronized void setEasyLogin(String islogined) {
        easyLogin = islogined;
    }

    /**
     * Setting the configuration value providers.
     * @param provider Providers.
     */
    public void setProvider(SettingsProvider provider) {
        this.provider = provider;
    }

    /**
     * Adding the host.
     * @param url URL.
     */
    public void addHost(String url) {
        if (url == null || "".equals(url)) {
            return;
        }
        synchronized (lock) {
            Logger.logEnter();
            // Initialize the list.
            if (hostList == null) {
                hostList = new ArrayList<String>();
            }

            try {
                Uri u = Uri.parse(url);
                if (u.getHost() != null && !"".equals(u.getHost())) {
                    // containsHost takes the same lock again while it is already held. Java
                    // monitors are reentrant, so this does not block. containsHost re-parses the
                    // full URL.
                    if (!containsHost(url)) {
                        // Only the host is stored, and the check above keeps each host in the list
                        // once.
                        hostList.add(u.getHost());
                        Logger.logDebug(TAG, new StringBuffer("add cacheList: ").append(u.getHost()).toString());
                    }
                }

            } catch (Exception e) {
                // Do nothing.
            }
            Logger.logLeave();
        }
    }

    /**
     * Setting the login.
     * @param isLogin Login.
     */
    synchronized public void setLoginFlag(boolean isLogin) {
        this.loginFlag = isLogin;
    }
}
