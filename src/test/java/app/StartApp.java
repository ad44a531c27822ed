package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.nttdocomo.dshopping.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;

/**
 * Starts the app in Robolectric from the manifest's LAUNCHER intent, as a user taps its icon,
 * and prints each screen it reaches, with the stand-in network of {@link StandInNetwork} around it
 * and the ID manager installed ({@link StandInIdManager}), so that the start-up turns EasyLogin on.
 * On the first start it taps each screen's forward button (agree, then skip the login), as a user
 * does; then it starts the app a second time. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInNetwork.setUp();
        // Installed before the first launch, so the start-up sees the ID manager.
        StandInIdManager.install(18300);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("first start");
        follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("later start");
        // The second start runs on the preferences the first one left.
        follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void follow(Intent intent) throws InterruptedException {
        // At most 8 screens per start; the chain ends when a screen starts no other.
        for (int screen = 0; screen < 8 && intent != null; screen++) {
            String name = intent.getComponent().getClassName();
            System.out.println("screen: " + name);
            Intent next = null;
            try {
                // setup() creates, starts and resumes the activity.
                Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                        .setup().get();
                WebView web = activity.findViewById(R.id.webView);
                if (web != null) {
                    System.out.println("home loaded: " + shadowOf(web).getLastLoadedUrl());
                    System.out.println("home user agent: " + web.getSettings().getUserAgentString());
                }
                next = waitForNext(activity);
                // Each button is tapped only while no next screen is known, agree before skip.
                for (int id : new int[] {R.id.activity_package_terms_agreement_button, R.id.activity_package_login_leading_skip}) {
                    View button = activity.findViewById(id);
                    if (next == null && button != null) {
                        System.out.println("tap: " + ((TextView) button).getText());
                        button.performClick();
                        next = waitForNext(activity);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A screen that fails to start or throws is printed, and the chain goes on with
                // any next screen already found.
                System.out.println("stopped: " + e);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            // Launch info is printed after the first screen of each start.
            if (screen == 0) {
                ConfigValues info = AppSettings.getInstance().getInfo();
                System.out.println("launch info: " + info.launchKind + " " + info.launchUrl);
            }
            intent = next;
        }
    }

    /**
     * Lets time pass on the main looper, while background downloads run, until the activity
     * starts another screen (returned) or shows a dialog (null), at most some seconds.
     */
    public static Intent waitForNext(Activity activity) throws InterruptedException {
        // 300 rounds of 100 ms looper time, about 30 s as the app sees it, with a 10 ms real pause
        // each for background threads.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A shown dialog ends the wait with null, as does running out of rounds.
            if (next != null || dialog != null && dialog.isShowing()) {
                return next;
            }
            Thread.sleep(10);
        }
        return null;
    }
}
