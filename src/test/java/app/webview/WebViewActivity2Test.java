/*
 * Tests for home, WebViewActivity2, and the screens reached from it. openHome runs
 * MainLaunchActivity with a launch intent, checks that it heads to StartupActivity, and then
 * builds home directly while keeping its controller in home for later pause, resume and newIntent
 * calls. Links are fed to the WebViewClient through tap and request, and whether the client takes
 * a link over, along with the intent it starts, shows how the link was routed. pick drives the
 * header menu, and latestDialog and press idle the main looper so that dialogs and their click
 * handlers take effect.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.nttdocomo.dshopping.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.StandInNetwork;
import app.analytics.base.AnalyticsApplication;
import app.push.BackupService;
import app.push.BackupServiceTest.WorkKeepingJobScheduler;
import app.push.OpenNotificationService;
import app.settings.store.AppSettings;
import app.settings.store.SettingsProvider;
import app.webview.util.PreferenceUtils;
import standin.net.StandInServer;

/** Home, its menu, the second window, URL routing, detail, app info and licences. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivity2Test {

    private final AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by openHome; tapAndNext, pick and the routing test rely on it being the current home.
     */
    private ActivityController<WebViewActivity2> home;

    /** The launcher records a link launch; then home opens as the start-up screen opens it. */
    private WebViewActivity2 openHome(String url) throws Exception {
        // A VIEW intent carrying the URL stands for a link launch.
        return openHome(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private WebViewActivity2 openHome(Intent launch) throws Exception {
        StandInNetwork.setUp();
        // Only create runs, which is enough for the launcher to record the launch and name the
        // start-up screen.
        Activity launcher = Robolectric.buildActivity(MainLaunchActivity.class, launch).create().get();
        assertEquals(StartupActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        // Home gets a plain intent, so the launch URL it loads can only come from what the
        // launcher recorded.
        home = Robolectric.buildActivity(WebViewActivity2.class,
                new Intent(app, app.getActivityClass("ActivityWebView"))).setup();
        return home.get();
    }

    private static WebView webView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Every request is a GET with a gesture, no headers and no redirect; only the URL and the
        // main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A link tapped in the page, as the WebView asks its client. */
    static boolean tap(WebView view, String url) {
        // False lets the WebView load the link itself; true means the client routed it elsewhere.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected class before building it, so a wrong route
        // fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static AlertDialog latestDialog(String title) {
        // Idling first lets a dialog posted to the main looper appear.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs the handler's posted work before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeLoadsTheLaunchUrlAndRoutesLinksBetweenItsWindows() throws Exception {
        WebViewActivity2 activity = openHome("https://app.example.com/item?id=3");
        WebView web = webView(activity, R.id.webView);
        assertEquals("https://app.example.com/item?id=3", shadowOf(web).getLastLoadedUrl());

        // with-logo links stay in home; without-logo ones open the second window
        assertFalse(tap(web, "https://app.example.com/cart"));
        assertTrue(tap(web, "https://sub.example.com/page"));
        // The second window receives the link through the intent home started.
        MultiWindowActivity second = open(MultiWindowActivity.class, shadowOf(activity).getNextStartedActivity());
        WebView secondWeb = webView(second, R.id.activity_package_multiple_webview);
        assertEquals("https://sub.example.com/page", shadowOf(secondWeb).getLastLoadedUrl());
        assertFalse(tap(secondWeb, "https://sub.example.com/next"));
        // a whitelisted PDF goes to the viewer with its whole URL, query included
        assertTrue(tap(secondWeb, "https://sub.example.com/doc.pdf?id=7&lang=en"));
        // The viewer receives the PDF in its "url" query parameter, and getQueryParameter decodes
        // it back so the whole address, query included, can be compared.
        assertEquals("https://sub.example.com/doc.pdf?id=7&lang=en",
                Uri.parse(shadowOf(secondWeb).getLastLoadedUrl()).getQueryParameter("url"));

        // a with-logo link there goes back to home, which loads it
        assertTrue(tap(secondWeb, "https://app.example.com/sale"));
        assertTrue(second.isFinishing());
        Intent back = shadowOf(second).getNextStartedActivity();
        assertEquals(WebViewActivity2.class.getName(), back.getComponent().getClassName());
        // The intent is delivered to the existing home controller, and home then loads the link in
        // the same WebView.
        home.newIntent(back);
        assertEquals("https://app.example.com/sale", shadowOf(web).getLastLoadedUrl());

        // the second window's close button closes it
        second = open(MultiWindowActivity.class, tapAndNext(activity, web, "https://sub.example.com/page"));
        second.findViewById(R.id.header_multiple_close_icon).performClick();
        assertTrue(second.isFinishing());
    }

    private Intent tapAndNext(Activity activity, WebView web, String url) {
        // Home is paused and resumed before each tap, as it is when the user comes back to it from
        // another screen.
        home.pause().resume();
        assertTrue(tap(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the menu with its header button and taps the item at the index. */
    private Intent pick(WebViewActivity2 activity, int index) {
        home.pause().resume();
        activity.findViewById(R.id.header_menu_icon).performClick();
        View menu = activity.findViewById(R.id.menu_list);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ListView list = activity.findViewById(R.id.menu_list_listview);
        // No item view is passed; both the position and the id are the index.
        list.performItemClick(null, index, index);
        // Picking an item hides the menu again.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachMenuItemKindDoesItsJob() throws Exception {
        WebViewActivity2 activity = openHome("https://app.example.com/top");
        WebView web = webView(activity, R.id.webView);

        assertNull(pick(activity, 0));
        // Item 0 starts nothing and reloads the page once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        Intent push = pick(activity, 1);
        assertEquals(app.getActivityClass("ActivityPushSetting").getName(), push.getComponent().getClassName());
        assertEquals("pushinfo", push.getStringExtra("SelectedMenu"));

        assertNull(pick(activity, 4));
        // Item 4 loads the help page inside home, with no new screen.
        assertEquals("https://app.example.com/help", shadowOf(web).getLastLoadedUrl());

        // a URL outside every whitelist leaves the app for the browser
        Intent browser = pick(activity, 5);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());

        // Item 6 starts nothing and leaves home on the help page.
        assertNull(pick(activity, 6));
        assertEquals("https://app.example.com/help", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void termsFromTheMenuLinkToTheDetailScreenAndAppInfoToTheLicences() throws Exception {
        WebViewActivity2 activity = openHome("https://app.example.com/top");
        Intent terms = pick(activity, 2);
        assertEquals(app.getActivityClass("ActivityTerms").getName(), terms.getComponent().getClassName());
        assertEquals(1, terms.getIntExtra("TermsState", 0));

        TermsActivity2 termsScreen = open(TermsActivity2.class, terms);
        TextView body = termsScreen.findViewById(R.id.activity_package_terms_sub_body_top);
        Spanned links = (Spanned) body.getText();
        // Clicking the first clickable span in the terms body opens the detail screen.
        links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(body);
        PackageDetailActivity detail = open(PackageDetailActivity.class, shadowOf(termsScreen).getNextStartedActivity());
        WebView detailWeb = webView(detail, R.id.activity_package_app_detail_webview);
        assertEquals("https://app.example.com/terms/detail", shadowOf(detailWeb).getLastLoadedUrl());
        // a page whose certificate is revoked is not fetched
        StandInServer server = StandInNetwork.setUp();
        // The host's certificate is issued and then revoked, so the client's revocation check has
        // something to reject.
        server.ca.revoke(server.certify("revoked.example.net"));
        WebViewClient detailClient = shadowOf(detailWeb).getWebViewClient();
        // Null lets the WebView fetch the allowed page as usual, while the revoked host gets an
        // empty body (read returns -1).
        assertNull(detailClient.shouldInterceptRequest(detailWeb, request("https://app.example.com/terms/detail", true)));
        assertEquals(-1, detailClient.shouldInterceptRequest(detailWeb, request("https://revoked.example.net/", true)).getData().read());
        detail.findViewById(R.id.activity_package_app_detail_footer).performClick();
        assertTrue(detail.isFinishing());

        // app info, then the licence screen with the text of res/xml/licenses
        PackageAppInfoActivity info = open(PackageAppInfoActivity.class, pick(activity, 3));
        assertEquals("App information", ((TextView) info.findViewById(R.id.header_menu_title)).getText().toString());
        // Each label must appear somewhere in the screen's view tree, and the assertion message
        // names the missing one.
        for (String shown : new String[] {"Application", "Shopping", "Provided by", "Example Corp.", "Version", "1.0"}) {
            ArrayList<View> rows = new ArrayList<>();
            info.getWindow().getDecorView().findViewsWithText(rows, shown, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(shown, rows.isEmpty());
        }
        info.findViewById(R.id.activity_package_menu_app_info_oss_button).performClick();
        OssLicenseActivity licences = open(OssLicenseActivity.class, shadowOf(info).getNextStartedActivity());
        String text = ((TextView) licences.findViewById(R.id.activity_package_menu_oss_info_body)).getText().toString();
        // The shown licence text must equal the contents of a body element in licenses.xml.
        assertTrue(Files.readString(Path.of("src/main/res/xml/licenses.xml")).contains("<body>" + text + "</body>"));
        licences.findViewById(R.id.header_menu_back).performClick();
        assertTrue(licences.isFinishing());
    }

    @Test
    public void aPushLaunchQueuesItsOpenReportAndABackupIsRequested() throws Exception {
        // The list is cleared so that indexes 0 and 1 refer to the work this launch scheduled.
        WorkKeepingJobScheduler.work.clear();
        Intent push = new Intent(Intent.ACTION_MAIN).putExtra("PushURL", "https://app.example.com/sale")
                .putExtra("PushMessageID", "m1").putExtra("PushServiceID", "shop01").putExtra("PushReceivedTime", "1700");
        WebViewActivity2 activity = openHome(push);
        assertEquals("https://app.example.com/sale", shadowOf(webView(activity, R.id.webView)).getLastLoadedUrl());

        // The backup work comes first and the open report second; the indexes fix this order.
        assertEquals(BackupService.class.getName(), WorkKeepingJobScheduler.work.get(0).getIntent().getComponent().getClassName());
        Intent report = WorkKeepingJobScheduler.work.get(1).getIntent();
        assertEquals(OpenNotificationService.class.getName(), report.getComponent().getClassName());
        assertEquals("m1", report.getStringExtra("PushMessageID"));
        assertEquals("shop01", report.getStringExtra("PushServiceID"));
        assertEquals("1700", report.getStringExtra("PushReceivedTime"));
        // The app adds the open time itself, so only its presence is checked.
        assertNotNull(report.getStringExtra("PushOpenTime"));
    }

    @Test
    public void aRevokedMainFrameIsBlockedWithTheNetworkErrorDialogAndRetryReloads() throws Exception {
        WebViewActivity2 activity = openHome("https://app.example.com/top");
        WebView web = webView(activity, R.id.webView);
        StandInServer server = StandInNetwork.setUp();
        server.ca.revoke(server.certify("revoked.example.net"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(tap(web, "https://app.example.com/cart"));
        // The cart host is allowed, so it is neither taken over nor intercepted.
        assertNull(client.shouldInterceptRequest(web, request("https://app.example.com/cart", true)));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A second network, id 7, is added with the active network's info.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), connectivity.getActiveNetworkInfo());
        // The revoked main frame gets a response with an empty body in place of the page.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, request("https://revoked.example.net/", true));
        assertNotNull(blocked);
        assertEquals(-1, blocked.getData().read());

        // Robolectric's network has no validated internet, and the one that went away has no
        // capabilities: the out-of-range wording; cancel it
        press(latestDialog("Out of range err"), DialogInterface.BUTTON_NEGATIVE);
        // Giving the active network validated internet switches the dialog wording to "Network
        // err".
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        assertNotNull(client.shouldInterceptRequest(web, request("https://revoked.example.net/", true)));
        AlertDialog dialog = latestDialog("Network err");
        // Loading a blank page first ensures that only the retry can make the cart page the last
        // loaded URL.
        web.loadUrl("about:blank");
        // Retry reloads the cart page, the last main frame the client let through, not the revoked
        // one.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://app.example.com/cart", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aCentredMenuOpensAndClosesWithoutSliding() throws Exception {
        // The "CENTER" menu setting is swapped in through the shared helper and restored in
        // finally.
        SettingsProvider settings = StartUpFlowTest.setAppSetting("menu_display", "CENTER");
        try {
            WebViewActivity2 activity = openHome("https://app.example.com/top");
            View menu = activity.findViewById(R.id.menu_list);
            activity.findViewById(R.id.header_menu_icon).performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            activity.findViewById(R.id.header_menu_icon).performClick();
            assertEquals(View.INVISIBLE, menu.getVisibility());
        } finally {
            AppSettings.getInstance().setProvider(settings);
        }
    }

    @Test
    public void anIdServerPageKeepsItsCookieEncryptedWithAFreshIv() throws Exception {
        WebViewActivity2 activity = openHome("https://app.example.com/top");
        WebView web = webView(activity, R.id.webView);
        // the served whitelist with an ID server in it
        JSONObject whiteList = new JSONObject(Files.readString(Path.of("src/test/resources/www/app.example.com/whitelist.json")));
        whiteList.getJSONArray("headerDomainList").put("https://login.id-server.example/*");
        // Resetting the section with the edited JSON puts the ID-server pattern in the header
        // domain list.
        AppSettings.getInstance().getProvider().getSection("WhiteListInfo").reset(whiteList.toString());
        String page = "https://login.id-server.example/auth";
        CookieManager.getInstance().setCookie(page, "auth=a1b2");
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Each finished load of the ID-server page seals its cookie again and stores it as
        // "authCookie".
        client.onPageFinished(web, page);
        String key = PreferenceUtils.getString(app, "encryptionKey");
        String first = PreferenceUtils.getString(app, "authCookie");
        client.onPageFinished(web, page);
        String second = PreferenceUtils.getString(app, "authCookie");
        // The same key and cookie give different stored values because each seal uses a new IV.
        assertNotEquals(first, second);
        // The stored value is the 16-byte IV followed by the AES-CBC ciphertext, so "auth=a1b2" (9
        // bytes, padded to 16) seals to 32 bytes.
        byte[] sealed = Base64.decode(second, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"),
                new IvParameterSpec(sealed, 0, 16));
        assertEquals("auth=a1b2", new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8));
    }

    @Test
    public void backClosesTheMenuThenGoesBackThenLeaves() throws Exception {
        WebViewActivity2 activity = openHome("https://app.example.com/top");
        WebView web = webView(activity, R.id.webView);
        // The same back-key press is sent three times, and each press gives a different result.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        activity.findViewById(R.id.header_menu_icon).performClick();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_list).getVisibility());
        // While the menu is open, back only closes it and the page does not go back.
        assertEquals(0, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // With the menu closed and history present, back goes back one page and the activity stays
        // open.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
