package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.analytics.base.AnalyticsApplication;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;

/**
 * Starts the app in Robolectric from the manifest's LAUNCHER intent, as a user taps its icon,
 * and prints each screen it reaches, with the stand-in network of {@link StandInNetwork} around it.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInNetwork.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 0; screen < 8 && intent != null; screen++) {
            String name = intent.getComponent().getClassName();
            System.out.println("screen: " + name);
            Activity activity = null;
            try {
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                        .setup().get();
                ShadowLooper.idleMainLooper();
            } catch (RuntimeException e) {
                System.out.println("stopped: " + e);
            }
            if (screen == 0) {
                ConfigValues info = AppSettings.getInstance().getInfo();
                System.out.println("launch info: " + info.secondaryValue + " " + info.primaryValue);
                if (((AnalyticsApplication) app).getActivityClass("ActivityLoading") == null) {
                    System.out.println("ActivityLoading is not in the class map yet");
                }
            }
            intent = activity == null ? null : shadowOf(activity).getNextStartedActivity();
        }
    }
}
