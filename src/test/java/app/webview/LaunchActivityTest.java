/*
 * Checks what MainLaunchActivity records in AppSettings' ConfigValues for each way the app is
 * started: launcher, web link, ID manager return URL, and push tap. launch sets the intent's class
 * to the one registered as ActivityStartUp and creates MainLaunchActivity with it. It asserts that
 * the next screen is the ActivityLoading class and returns the recorded info. handlers asks the
 * package manager which of the app's activities take an intent, which checks the link filters.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;

/** The launcher records the launch info and opens the loading screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private ConfigValues launch(Intent intent) {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        Class<?> loading = app.getActivityClass("ActivityLoading");
        // The component names the ActivityStartUp class, but Robolectric builds MainLaunchActivity
        // with this intent regardless.
        intent.setClass(app, app.getActivityClass("ActivityStartUp"));
        MainLaunchActivity activity = Robolectric.buildActivity(MainLaunchActivity.class, intent).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(loading.getName(), next.getComponent().getClassName());
        // Info is read back from the AppSettings singleton, and each later launch overwrites it.
        return AppSettings.getInstance().getInfo();
    }

    /** The app's activities that the device finds for an intent sent out by another app. */
    private List<String> handlers(Intent intent) {
        List<String> names = new ArrayList<>();
        // MATCH_DEFAULT_ONLY keeps only activities that accept an implicit intent, as when another
        // app sends one.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    @Test
    public void recordsEachKindOfLaunch() {
        ConfigValues info = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("launchNormal", info.launchKind);
        // A plain launcher start records launchNormal with the home URL.
        assertEquals("https://app.example.com/top", info.launchUrl);

        // a web link opens the app only for the app's own host, over https or http
        for (String url : new String[] {"https://app.example.com/item?id=3", "http://app.example.com/item?id=4"}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Exactly one activity, MainLaunchActivity, answers the link.
            assertEquals(List.of(MainLaunchActivity.class.getName()), handlers(link));
            info = launch(link);
            assertEquals("launchScheme", info.launchKind);
            assertEquals(url, info.launchUrl);
        }
        // A link to another host resolves to none of the app's activities.
        assertEquals(List.of(), handlers(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.org/news"))));

        info = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("appshop://idmanager/?url=https%3A%2F%2Fapp.example.com%2Fmy")));
        assertEquals("launchScheme", info.launchKind);
        // The url query parameter is decoded and recorded as the launch URL, under launchScheme as
        // with web links.
        assertEquals("https://app.example.com/my", info.launchUrl);

        Intent push = new Intent(Intent.ACTION_MAIN);
        push.putExtra("PushURL", "https://app.example.com/sale");
        push.putExtra("PushMessageID", "m1");
        push.putExtra("PushServiceID", "shop01");
        push.putExtra("PushReceivedTime", "1700000000000");
        info = launch(push);
        assertEquals("launchPush", info.launchKind);
        assertEquals("https://app.example.com/sale", info.launchUrl);
        assertEquals("m1", info.pushMessageId);
        assertEquals("shop01", info.pushServiceId);
        assertEquals("1700000000000", info.pushReceivedTime);
        // The open time is stamped at launch, so only its presence is checked.
        assertNotNull(info.pushOpenTime);
    }
}
