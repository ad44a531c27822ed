/*
 * Tests the app's link with the ID manager app installed by StandInIdManager. It covers whether
 * EasyLogin is turned on at start-up, what an account change does to a running home screen, and
 * how a URL sent to the ID manager comes back. start marks terms as accepted, opens the launcher
 * intent, waits for what it starts, opens that too and returns the next intent. AppSettings keeps
 * login state in memory across tests in one JVM, so newProcess resets it before and after each
 * test.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.nttdocomo.android.idmanager.DimServiceAppService;
import com.nttdocomo.dshopping.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.StandInIdManager;
import app.StandInNetwork;
import app.StartApp;
import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.webview.util.PreferenceUtils;

/** EasyLogin at start-up, URLs opened in the ID manager, its account-change event. */
@RunWith(RobolectricTestRunner.class)
public class IdManagerLinkTest {

    private final AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();

    /** Starts the app from the LAUNCHER intent (terms accepted) and returns what the start-up opens. */
    private Intent start() throws Exception {
        StandInNetwork.setUp();
        PreferenceUtils.putBoolean(app, "launchFlg", true);
        PreferenceUtils.putString(app, "acceptanceVersion", app.getString(R.string.app_acceptance_version));
        // Each waitForNext returns the intent the opened activity started; two rounds are needed
        // to pass the launcher and the screen it opens.
        return StartApp.waitForNext(StartUpFlowTest.open(StartApp.waitForNext(StartUpFlowTest.open(
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())))));
    }

    private ActivityController<WebViewActivity2> startHome() throws Exception {
        Intent next = start();
        // Start-up must end at the class registered as ActivityWebView before the home activity is
        // built from that intent.
        assertEquals(app.getActivityClass("ActivityWebView").getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity2.class, next).setup();
    }

    /** A new process: what AppSettings keeps in memory is gone. */
    @Before
    @After
    public void newProcess() {
        // Runs in both @Before and @After, so neither an earlier test nor this one leaves login or
        // EasyLogin state behind.
        AppSettings.getInstance().setLoginFlag(false);
        AppSettings.getInstance().setEasyLogin(null);
    }

    @Test
    public void easyLoginIsOnWithAnIdManagerAtTheCheckedVersion() throws Exception {
        // Version 18300 is accepted, while 18299 in the next test is not.
        StandInIdManager.install(18300);
        WebView web = startHome().get().findViewById(R.id.webView);
        assertTrue(PreferenceUtils.getBoolean(app, "supportEasyLogin"));
        String agent = web.getSettings().getUserAgentString();
        // The accepted version appears at the end of the web view's user agent as
        // DCMauthoption:18300.
        assertTrue(agent, agent.endsWith("/DCMauthoption:18300/"));
    }

    @Test
    public void easyLoginIsOffWithAnOlderOtherProtocolOrNoIdManager() throws Exception {
        StandInIdManager.install(18299);
        start();
        // A default of true shows that the flag was actually written false, not merely left
        // absent.
        assertFalse(PreferenceUtils.getBooleanWithDefault(app, "supportEasyLogin", true));

        // The version is right but the protocol is 2.0; the flag is set true first so the check
        // proves start-up cleared it.
        StandInIdManager.install(18300).protocolVersion = "2.0";
        PreferenceUtils.putBoolean(app, "supportEasyLogin", true);
        start();
        assertFalse(PreferenceUtils.getBoolean(app, "supportEasyLogin"));

        // installed, but its service refuses the bind
        StandInIdManager.install(18300);
        shadowOf(app).declareComponentUnbindable(new ComponentName("com.nttdocomo.android.idmanager",
                "com.nttdocomo.android.idmanager.DimServiceAppService"));
        // With the bind refused, start-up still reaches the web view but clears the flag.
        PreferenceUtils.putBoolean(app, "supportEasyLogin", true);
        assertEquals(app.getActivityClass("ActivityWebView").getName(), start().getComponent().getClassName());
        assertFalse(PreferenceUtils.getBoolean(app, "supportEasyLogin"));

        shadowOf(app.getPackageManager()).removePackage("com.nttdocomo.android.idmanager");
        // With the package removed entirely, the flag is cleared as well.
        PreferenceUtils.putBoolean(app, "supportEasyLogin", true);
        start();
        assertFalse(PreferenceUtils.getBoolean(app, "supportEasyLogin"));
    }

    @Test
    public void accountChangeClearsTheCookiesOfARunningHomeAndClosesItsSecondWindow() throws Exception {
        DimServiceAppService idManager = StandInIdManager.install(18300);
        WebViewActivity2 home = startHome().get();
        assertTrue(WebViewActivity2Test.tap(home.findViewById(R.id.webView), "https://sub.example.com/page"));
        // Tapping a link to another host starts MultiWindowActivity, the second window that the
        // account change must close.
        Activity second = StartUpFlowTest.open(shadowOf(home).getNextStartedActivity());
        assertEquals(MultiWindowActivity.class, second.getClass());
        // A cookie on the app's host shows whether the account change clears cookies.
        CookieManager.getInstance().setCookie("https://app.example.com/", "sid=1");

        // the app registered its receiver with the ID manager on first contact, at start-up
        idManager.changeAccount(app);
        // Idles the main looper so the ID manager's broadcast reaches the app's receiver and its
        // work runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(CookieManager.getInstance().getCookie("https://app.example.com/"));
        assertTrue(second.isFinishing());
        // The deteleHistoryAndCookie preference ends false, and an alert with the info-error title
        // is shown.
        assertFalse(PreferenceUtils.getBoolean(app, "deteleHistoryAndCookie"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_dialog_change_idmanager_info_err_title), shadowOf(dialog).getTitle());
    }

    @Test
    public void aUrlOpenedInTheIdManagerComesBackToHome() throws Exception {
        ActivityController<WebViewActivity2> home = startHome();
        WebView web = home.get().findViewById(R.id.webView);
        // The web view catches the idmanager: link and hands it to the ID manager's browser-auth
        // activity instead of loading it.
        assertTrue(WebViewActivity2Test.tap(web, "idmanager://auth?data=https://app.example.com/my-page"));

        Intent auth = shadowOf(home.get()).getNextStartedActivity();
        assertEquals("com.nttdocomo.android.idmanager.activity.DocomoIdBrowserAuthActivity", auth.getComponent().getClassName());
        // The app's own package name goes in the browser application_id extra.
        assertEquals(app.getPackageName(), auth.getStringExtra("com.android.browser.application_id"));
        String back = auth.getData().getQueryParameter("data");
        assertEquals("appshop://idmanager?url=https%3A%2F%2Fapp%2Eexample%2Ecom%2Fmy%2Dpage", back);

        // the ID manager, done, opens the return URL, which the app's launcher takes
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(back)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable VIEW intent finds which of the app's activities claims the
        // return URL, and the intent is then pinned to it.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(view, 0).activityInfo;
        view.setClassName(launcher.packageName, launcher.name);
        Intent startup = StartApp.waitForNext(StartUpFlowTest.open(view));
        // The start-up result is passed to the running home through newIntent, so the existing web
        // view loads the page.
        home.newIntent(StartApp.waitForNext(StartUpFlowTest.open(startup)));
        assertEquals("https://app.example.com/my-page", shadowOf(web).getLastLoadedUrl());
    }
}
