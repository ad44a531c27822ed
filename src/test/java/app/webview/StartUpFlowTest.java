/*
 * Tests that walk the start-up path under Robolectric: launcher intent, then the start-up screen
 * and its version check, then the tutorial or the terms, then login leading, and finally home. The
 * tests also cover terms opened from the menu, and the analytics events logged under the "FA" tag.
 * open builds any activity named by an intent. start follows the launcher to the start-up screen,
 * and StartApp.waitForNext yields the intent a screen goes on to start, or null when it stops (for
 * example, at a dialog). Tests that change the version response restore the bundled file in
 * finally, and tests that swap the settings provider put the old one back, so later tests see the
 * normal start-up.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.nttdocomo.dshopping.R;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.StandInNetwork;
import app.StartApp;
import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.settings.store.ApplicationSettingSource;
import app.settings.store.ConfigValues;
import app.settings.store.SettingInfo;
import app.settings.store.SettingsProvider;
import app.settings.store.SettingsProviderImpl;
import app.settings.store.WhiteList;
import app.settings.store.WhiteList.WhiteListType;
import app.webview.util.AppUtils;
import app.webview.util.PreferenceUtils;

/** The start-up checks, tutorial, terms, login leading and their analytics. */
@RunWith(RobolectricTestRunner.class)
public class StartUpFlowTest {

    /**
     * The cast gives access to getActivityClass, which maps keys such as "ActivityTerms" to the
     * activity classes the app actually starts.
     */
    private final AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();

    /**
     * The class is loaded by the name in the intent's component, so the intent must be explicit;
     * setup takes the activity through create, start and resume.
     */
    static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Starts the app from the LAUNCHER intent and returns the start-up screen it opens. */
    private Activity start() throws Exception {
        StandInNetwork.setUp();
        // The inner open runs the launcher, waitForNext takes the start-up intent it starts, and
        // the outer open builds that screen.
        return open(StartApp.waitForNext(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))));
    }

    private void assertOpens(String key, Intent next) {
        // Compares class names because an intent names its target only by component, not by Class.
        assertEquals(app.getActivityClass(key).getName(), next.getComponent().getClassName());
    }

    private static void serveVersion(String json) throws Exception {
        StandInNetwork.setUp().handle("app.example.com", "/version.json", exchange -> {
            // With null json, no status is sent before the close, so the client gets no answer;
            // the unreachable-host test relies on this.
            if (json != null) {
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                // The content length is the byte count of the UTF-8 body, not the character count.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    private static void restoreVersion() throws Exception {
        // Serves the version file bundled with the tests again, so later tests see the normal
        // version check.
        serveVersion(Files.readString(Path.of("src/test/resources/www/app.example.com/version.json")));
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting that the dialog is showing keeps the callers from acting on a dismissed
        // dialog; with no dialog at all, this line throws a NullPointerException.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static List<String> events() {
        // The event name is the second space-separated word of each message, so a message "A B C"
        // yields "B".
        return ShadowLog.getLogsForTag("FA").stream().map(log -> log.msg.split(" ")[1]).toList();
    }

    @Test
    public void firstStartChecksTheHostAndOpensTheTutorial() throws Exception {
        // the settings of a new install: the bundled whitelist leaves help.example.com to the browser
        AppSettings.getInstance().setProvider(null);
        // With the provider cleared, this call builds the settings again from the bundled files.
        AppUtils.initSettings(app);
        WhiteList whiteList = (WhiteList) AppSettings.getInstance().getProvider().getSection("WhiteListInfo");
        assertEquals(WhiteListType.WHITE_LIST_TYPE_BROWSER, whiteList.getWhiteListType("https://help.example.com/faq"));

        // The start-up screen is reached only after the start-up checks, so the whitelist asserted
        // below is already the served one.
        Intent next = StartApp.waitForNext(start());
        assertOpens("ActivityTutorial", next);

        JSONObject served = new JSONObject(Files.readString(Path.of("src/test/resources/www/app.example.com/whitelist.json")));
        // The served noneHeaderDomainList is stored as the "whitelist_not_logo" array, which moves
        // the help host from the browser type to the without-logo type.
        assertEquals(served.getJSONArray("noneHeaderDomainList").toString(),
                new JSONArray(whiteList.getStringArray("whitelist_not_logo")).toString());
        assertEquals(WhiteListType.WHITE_LIST_TYPE_WITHOUT_LOGO, whiteList.getWhiteListType("https://help.example.com/faq"));
        // The getter defaults to true, so this passes only if the start-up actually wrote false.
        assertFalse(PreferenceUtils.getBooleanWithDefault(app, "supportEasyLogin", true));
    }

    @Test
    public void aStartUpScreenDestroyedDuringTheVersionCheckOpensNothing() throws Exception {
        // The two latches order the handler and the test: the handler waits for the destruction,
        // and the test waits for the response to be sent.
        CountDownLatch destroyed = new CountDownLatch(1);
        CountDownLatch served = new CountDownLatch(1);
        String version = Files.readString(Path.of("src/test/resources/www/app.example.com/version.json"));
        // Only the start-up intent is taken here; the screen is built below so the test holds its
        // controller.
        Intent startUp = StartApp.waitForNext(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        StandInNetwork.setUp().handle("app.example.com", "/version.json", exchange -> {
            try {
                // On a timeout the handler answers anyway, and the served latch still counts down.
                destroyed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.countDown();
        });
        try {
            ActivityController<StartupActivity> screen = Robolectric.buildActivity(StartupActivity.class, startUp).setup();
            // The screen is torn down while the handler is still holding back the version
            // response.
            screen.pause().stop().destroy();
            destroyed.countDown();
            // Waiting for the response ensures it reached the destroyed screen before the test
            // checks that nothing followed.
            assertTrue(served.await(10, TimeUnit.SECONDS));
            assertNull(StartApp.waitForNext(screen.get()));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            restoreVersion();
        }
    }

    /** Gives one application setting another value; returns the settings to put back. */
    static SettingsProvider setAppSetting(String name, String value) {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.initSettings(app);
        SettingsProvider settings = AppSettings.getInstance().getProvider();
        // Only the named key is overridden; every other key falls through to the normal
        // application settings.
        SettingInfo appSettings = new ApplicationSettingSource(app) {
            @Override
            public String getString(String key) {
                return name.equals(key) ? value : super.getString(key);
            }
        };
        // Only the "ApplicationSettingInfo" section is redirected, and the other sections come
        // from the saved provider, which is returned so the caller can restore it in finally.
        AppSettings.getInstance().setProvider(new SettingsProviderImpl() {
            @Override
            public SettingInfo getSection(String type) {
                return "ApplicationSettingInfo".equals(type) ? appSettings : settings.getSection(type);
            }
        });
        return settings;
    }

    @Test
    public void firstStartWithoutTheTutorialOpensTheTerms() throws Exception {
        // A false tutorial flag skips the tutorial, so the first start goes straight to the terms.
        SettingsProvider settings = setAppSetting("tutorial_display_flg", "false");
        try {
            assertOpens("ActivityTerms", StartApp.waitForNext(start()));
        } finally {
            AppSettings.getInstance().setProvider(settings);
        }
    }

    @Test
    public void newerVersionShowsTheUpdateDialogUntilTheAppIsUpdated() throws Exception {
        // The served version is newer than the installed one.
        serveVersion("{\"version_SHA2\":\"1.1\"}");
        try {
            Activity startup = start();
            // Null means the start-up screen stopped at the update dialog and started nothing.
            assertNull(StartApp.waitForNext(startup));
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the click, so the store intent is
            // recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(startup).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(app.getString(R.string.google_play_store_url), store.getDataString());
            // After the store is opened the update dialog shows again, and start-up still opens
            // nothing.
            assertEquals(app.getString(R.string.str_dialog_update_title), shadowOf(dialog()).getTitle());
            assertNull(StartApp.waitForNext(startup));
        } finally {
            restoreVersion();
        }
    }

    @Test
    public void unreachableVersionHostShowsTheErrorDialogWithRetry() throws Exception {
        serveVersion(null);
        Activity startup;
        try {
            startup = start();
            // The normal version is restored before the retry, so the retry below succeeds.
            assertNull(StartApp.waitForNext(startup));
        } finally {
            restoreVersion();
        }
        assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("Get versionup"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry repeats the check, and with the restored version a first start opens the
        // tutorial.
        assertOpens("ActivityTutorial", StartApp.waitForNext(startup));
    }

    @Test
    public void tutorialEndLinkOpensTheTermsUntilTheyAreAccepted() throws Exception {
        AppUtils.initSettings(app);
        Activity tutorial = open(new Intent(app, app.getActivityClass("ActivityTutorial")));
        WebView page = tutorial.findViewById(R.id.activity_package_tutorial_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        try (InputStream in = app.getAssets().open(url.replace("file:///android_asset/", ""))) {
            // Finds the first href with the "tutorial:" scheme in the HTML asset the tutorial
            // WebView loaded.
            Matcher link = Pattern.compile("href=\"(tutorial:[^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(link.find());
            // The proxy answers every method with the parsed link, which serves as long as the
            // client reads only getUrl.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link.group(1)));
            // True means the client took the link over instead of letting the WebView load it.
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request));
        }
        assertOpens("ActivityTerms", shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void agreeingToTheTermsStoresTheAcceptanceAndOpensLoginLeading() throws Exception {
        AppUtils.initSettings(app);
        // Fresh ConfigValues ensure that the launchKind and launchUrl checked below come from this
        // click.
        AppSettings.getInstance().setInfo(new ConfigValues());
        Activity terms = open(new Intent(app, app.getActivityClass("ActivityTerms")));
        terms.findViewById(R.id.activity_package_terms_agreement_button).performClick();

        assertTrue(PreferenceUtils.getBoolean(app, "launchFlg"));
        // The stored acceptance version must equal the current one from resources, and the GA key
        // holds the app version.
        assertEquals(app.getString(R.string.app_acceptance_version), PreferenceUtils.getString(app, "acceptanceVersion"));
        assertEquals(AppUtils.getAppVersion(app), PreferenceUtils.getString(app, "lastSendLaunchAppGa"));
        assertTrue(events().containsAll(Arrays.asList("fa_event_dapp_guidance", "fa_event_dapp_common_policy")));
        assertEquals("launchNormal", AppSettings.getInstance().getInfo().launchKind);
        assertEquals(app.getString(R.string.url_webview_home_top_server), AppSettings.getInstance().getInfo().launchUrl);
        assertOpens("ActivityLoginLeading", shadowOf(terms).getNextStartedActivity());
    }

    @Test
    public void changedTermsOnALaterStartOpenTheTermsAgainThenHome() throws Exception {
        PreferenceUtils.putBoolean(app, "launchFlg", true);
        // An older accepted version than the current one makes the terms show again even though
        // launchFlg is set.
        PreferenceUtils.putString(app, "acceptanceVersion", "0.9");
        Activity terms = open(StartApp.waitForNext(start()));
        assertTrue(terms instanceof TermsActivity2);

        terms.findViewById(R.id.activity_package_terms_agreement_button).performClick();
        assertOpens("ActivityWebView", shadowOf(terms).getNextStartedActivity());
        // The second start skips the terms because the acceptance is now stored.
        assertOpens("ActivityWebView", StartApp.waitForNext(start()));
    }

    @Test
    public void termsFromTheMenuHaveABackHeaderAndBarsThatExpandAndCollapse() throws Exception {
        AppUtils.initSettings(app);
        // TermsState 1 is the value the home menu's terms item sends, and it gives the back header
        // in place of the footer.
        Activity terms = open(new Intent(app, app.getActivityClass("ActivityTerms")).putExtra("TermsState", 1));
        assertEquals(View.VISIBLE, terms.findViewById(R.id.activity_package_menu_terms_header).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.activity_package_terms_footer).getVisibility());
        View bar = terms.findViewById(R.id.activity_package_terms_sub_open_bar_relative_layout);
        View detail = terms.findViewById(R.id.activity_package_terms_sub_open_bar_detail);
        assertEquals(View.GONE, detail.getVisibility());
        bar.performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        // The second click on the same bar collapses what the first click expanded.
        bar.performClick();
        assertEquals(View.GONE, detail.getVisibility());
        terms.findViewById(R.id.header_menu_back).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void loginLeadingOpensHomeWithTheLoginOrTheHomeUrl() throws Exception {
        AppUtils.initSettings(app);
        AppSettings.getInstance().setInfo(new ConfigValues());
        // Parallel arrays: the button at index i must set the launch URL at index i.
        int[] buttons = {R.id.activity_package_login_leading_button, R.id.activity_package_login_leading_skip};
        String[] urls = {app.getString(R.string.url_dlogin), app.getString(R.string.url_webview_home_top_server)};
        for (int i = 0; i < buttons.length; i++) {
            Activity leading = open(new Intent(app, app.getActivityClass("ActivityLoginLeading")));
            leading.findViewById(buttons[i]).performClick();
            assertOpens("ActivityWebView", shadowOf(leading).getNextStartedActivity());
            assertEquals(urls[i], AppSettings.getInstance().getInfo().launchUrl);
        }
        assertTrue(events().contains("fa_event_dapp_login"));
    }

    @Test
    public void pauseSendsTheSessionTime() throws Exception {
        AppUtils.initSettings(app);
        PreferenceUtils.putString(app, "acceptanceVersion", app.getString(R.string.app_acceptance_version));
        // Built with no intent, straight to setup, and not through start-up.
        ActivityController<LoginLeadingActivity2> screen = Robolectric.buildActivity(LoginLeadingActivity2.class).setup();
        // The session time is counted in whole seconds of the real clock.
        Thread.sleep(1100);
        // The pause sends the event, and the log entry appears asynchronously.
        screen.pause();
        // Polls at most 100 times at 20 ms, about two seconds, before the final assertion.
        for (int i = 0; i < 100 && !events().contains("fa_da_event_app_utility_time"); i++) {
            Thread.sleep(20);
        }
        assertTrue(events().contains("fa_da_event_app_utility_time"));
    }
}
