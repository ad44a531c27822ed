/*
 * Tests for the push-setting screen, run under Robolectric. setUp builds the settings, routes
 * requests for the push host's "/apl-push/" path to a PushServer handler, and reports mobile data
 * as connected. Each test then calls tapSetting, which opens PushSettingActivity2 with the setting
 * checked and taps its row. The request finishes asynchronously, so the tests poll with
 * BackupServiceTest.waitFor before they assert on the check box, the stored "userPushSetting"
 * preference, the server's recorded permissions or the error dialog.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.nttdocomo.dshopping.R;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import app.StandInNetwork;
import app.analytics.base.AnalyticsApplication;
import app.push.BackupServiceTest;
import app.webview.util.AppUtils;
import app.webview.util.PreferenceUtils;
import standin.net.PushServer;

/** The push-setting tap registers the new setting at the push server, or shows the error. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingActivity2Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its permissions map holds what each registration id was set to, and it is built with the
     * credentials from the app's own string resources.
     */
    private PushServer push;
    /**
     * Set by tapSetting and read inside the waitFor lambdas, so it must be a field rather than a
     * local of tapSetting.
     */
    private CheckBox checkBox;

    @Before
    public void setUp() throws Exception {
        // Runs before the resource strings and routes below are used, so every test starts from
        // built settings.
        AppUtils.initSettings(app);
        push = new PushServer(app.getString(R.string.push_server_basic_id), app.getString(R.string.push_server_basic_password));
        // The second test calls the same method again, and that call replaces this handler for the
        // same host and path.
        StandInNetwork.setUp().handle("api.notify.example", "/apl-push/", push);
        // The connected data state holds for every test in this class.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
    }

    private void tapSetting() {
        // The class registered under "ActivityPushSetting" together with "SelectedMenu" =
        // "pushinfo" is the same pair that the home menu's push item starts.
        Intent intent = new Intent(app, ((AnalyticsApplication) app).getActivityClass("ActivityPushSetting"))
                .putExtra("SelectedMenu", "pushinfo");
        PushSettingActivity2 activity = Robolectric.buildActivity(PushSettingActivity2.class, intent).setup().get();
        checkBox = activity.findViewById(R.id.activity_package_menu_push_checkBox);
        // This precondition relies on the setting starting on, so a tap always means turning it
        // off.
        assertTrue(checkBox.isChecked());
        // The tap only starts the request, so callers must wait for its outcome.
        activity.findViewById(R.id.activity_package_menu_push_clickable_layout).performClick();
    }

    @Test
    public void tapTurnsPushOffAtTheServer() throws Exception {
        tapSetting();
        // The box is unchecked only after the request has finished, which is why the test polls
        // and does not assert at once.
        BackupServiceTest.waitFor(() -> !checkBox.isChecked());
        assertFalse(PreferenceUtils.getBooleanWithDefault(app, "userPushSetting", true));
        // The server must hold exactly one entry: the stored registration id mapped to "0".
        assertEquals(Map.of(PreferenceUtils.getString(app, "registrationId"), "0"), push.permissions);
    }

    @Test
    public void refusedRequestShowsErrorAndKeepsTheSetting() throws Exception {
        // a token kept from before is handed on without fetching a new one
        PreferenceUtils.putString(app, "registrationId", "tok1");
        // Both keys are written before the loop, so both refused requests carry the token tok1.
        PreferenceUtils.putString(app, "registrationVersion", AppUtils.getAppVersion(app));
        // refused for another account, or not found with no body
        HttpHandler notFound = exchange -> {
            exchange.sendResponseHeaders(404, -1);
            // Closing ends the exchange after a status-only reply.
            exchange.close();
        };
        // The first handler expects other credentials than the app sends. Each handler is
        // installed in turn, and a fresh activity is opened for it, so each failure starts from a
        // checked box.
        for (HttpHandler server : new HttpHandler[] {new PushServer("pushuser", "changed"), notFound}) {
            StandInNetwork.setUp().handle("api.notify.example", "/apl-push/", server);
            // Clears the dialog left by the previous iteration; otherwise the waitFor below would
            // pass at once on the old dialog.
            ShadowAlertDialog.reset();
            tapSetting();
            BackupServiceTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.str_dialog_push_setting_err_title), shadowOf(dialog).getTitle());
            // A failed request leaves both the box and the stored preference on, since
            // getBooleanWithDefault would return false only if false had been stored.
            assertTrue(checkBox.isChecked());
            assertTrue(PreferenceUtils.getBooleanWithDefault(app, "userPushSetting", true));
        }
    }
}
