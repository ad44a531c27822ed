/*
 * Checks that a new push token and an opened notification reach the push server at
 * api.notify.example. The PushServer handler is built with the id and password from the app's
 * string resources. It records registrations in permissions and opening reports in openings. Each
 * test triggers the app and reads the queued work from BackupServiceTest's
 * WorkKeepingJobScheduler. It then runs that work in a service set up by Robolectric and waits
 * until the server has recorded the request.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.nttdocomo.dshopping.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.StandInNetwork;
import app.push.BackupServiceTest.WorkKeepingJobScheduler;
import app.settings.store.AppSettings;
import app.settings.store.ConfigValues;
import app.webview.util.AppUtils;
import app.webview.util.PreferenceUtils;
import standin.net.PushServer;

/** A new token and an opened message reach the push server through the queued services. */
@RunWith(RobolectricTestRunner.class)
public class PushServerReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer push;

    @Before
    public void setUp() throws Exception {
        push = new PushServer(app.getString(R.string.push_server_basic_id), app.getString(R.string.push_server_basic_password));
        StandInNetwork.setUp().handle("api.notify.example", "/apl-push/", push);
        // Reports the mobile data connection as connected to code that reads the telephony state.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
        // The captured work list is static and shared with BackupServiceTest, so it is emptied
        // before each test.
        WorkKeepingJobScheduler.work.clear();
    }

    /** The work the app queued for the service, which the job scheduler hands to it. */
    private Intent queued(Class<?> service) {
        // Idles so that work enqueued through the main looper is in the list; only the first item
        // is taken, so each call expects one fresh item.
        ShadowLooper.idleMainLooper();
        assertEquals(service.getName(), WorkKeepingJobScheduler.job.getService().getClassName());
        return WorkKeepingJobScheduler.work.get(0).getIntent();
    }

    @Test
    public void newTokenRegistersTokenAndPushSetting() throws Exception {
        PreferenceUtils.putString(app, "acceptanceVersion", app.getString(R.string.app_acceptance_version));
        PreferenceUtils.putBoolean(app, "userPushSetting", false);
        // A second token after the first shows that a later token is registered too and replaces
        // registrationId.
        for (String token : new String[] {"tok-A", "tok-B"}) {
            Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token);
            Robolectric.buildService(PushMessageService.class, newToken).create().startCommand(0, 1);

            // The new-token intent must have queued RegistrationService work, which is run here
            // directly.
            Robolectric.setupService(RegistrationService.class).onHandleWork(queued(RegistrationService.class));
            // Cleared so that the next token's queued() reads that token's work, not this one.
            WorkKeepingJobScheduler.work.clear();
            BackupServiceTest.waitFor(() -> push.permissions.containsKey(token));
            // The server records the push setting as "0" because userPushSetting is false.
            assertEquals("0", push.permissions.get(token));
            assertEquals(token, PreferenceUtils.getString(app, "registrationId"));
        }
    }

    @Test
    public void openedMessageIsReportedWithItsTimes() throws Exception {
        // Makes the server aware of message m7 before its opening is reported.
        push.send("m7");
        PreferenceUtils.putString(app, "registrationId", "tok1");
        // Stores tok1 with the running app version; the report must carry tok1 as registration_id.
        PreferenceUtils.putString(app, "registrationVersion", AppUtils.getAppVersion(app));
        // Replaces the in-memory config values with a fresh ConfigValues before the opening is
        // queued.
        AppSettings.getInstance().setInfo(new ConfigValues());
        Intent open = new Intent().putExtra("PushMessageID", "m7")
                .putExtra("PushReceivedTime", "1700000000000").putExtra("PushOpenTime", "1700000060000");
        OpenNotificationService.enqueueOpenNotification(app, open);

        Robolectric.setupService(OpenNotificationService.class).onHandleWork(queued(OpenNotificationService.class));
        BackupServiceTest.waitFor(() -> !push.openings.isEmpty());
        // Both times pass through unchanged as strings, as notified_time and opened_time.
        JSONObject report = push.openings.get("m7");
        assertEquals("tok1", report.getString("registration_id"));
        assertEquals("1700000000000", report.getString("notified_time"));
        assertEquals("1700000060000", report.getString("opened_time"));
    }
}
