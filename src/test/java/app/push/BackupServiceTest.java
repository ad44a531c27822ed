/*
 * Runs the BackupService backup, restore and clear-auth flows, and provides the newProcess and
 * waitFor helpers that other tests use. Work that JobIntentService queues is captured in a static
 * list by the WorkKeepingJobScheduler shadow. runWork feeds each captured intent to a service
 * built by Robolectric, then polls until a condition given by the test holds. Results are read
 * from the cloud folder, from preferences, from the broadcasts the service sent (found by
 * response) and from Handler replies. The captured list is static, so setUp clears it before each
 * test and runWork clears it after use.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.backup.BackupStorage;
import app.sdk.api.ServiceFacade;
import app.webview.util.PreferenceUtils;

/** Backup, restore and clear-auth through BackupService against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    /**
     * Prefix for the broadcast actions; requests and responses append names such as
     * REQUEST_BACKUP_ALL and RESPONSE_BACKUP_ALL.
     */
    private static final String ACTION = "com.nttdocomo.android.cloudset.intent.action.";

    /** Keeps the work that JobIntentService.enqueueWork hands to the job scheduler, so a test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so tests can read it without holding the shadow instance; it accumulates across
         * tests until cleared, and PushServerReportTest clears it too.
         */
        public static final List<JobWorkItem> work = new ArrayList<>();
        /**
         * Last job enqueued; runWork and PushServerReportTest check its id and target service.
         */
        static JobInfo job;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            WorkKeepingJobScheduler.job = job;
            work.add(item);
            // Passes the call on, so the base shadow still handles the enqueue and supplies the
            // return value.
            return super.enqueue(job, item);
        }
    }

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        newProcess(cloud);
        app = RuntimeEnvironment.getApplication();
        WorkKeepingJobScheduler.work.clear();
        PreferenceUtils.putString(app, "acceptanceVersion", "3");
        PreferenceUtils.putBoolean(app, "userPushSetting", false);
    }

    /**
     * The device side of a run: the cloud stand-in in a fresh folder, free space on the disk, and
     * BackupStorage finding its root again in this test's files folder, as in a new process.
     */
    public static void newProcess(TemporaryFolder cloud) throws ReflectiveOperationException {
        // Sets the cloud.storage.dir property to the temporary folder, which is where the
        // assertions later look for uploaded files.
        System.setProperty("cloud.storage.dir", cloud.getRoot().getPath());
        // Registers free blocks for the root path, so free-space checks see room on the disk.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Nulls the static rootPath by reflection so BackupStorage works it out again for this
        // test's files folder instead of reusing an earlier test's value.
        Field root = BackupStorage.class.getDeclaredField("rootPath");
        root.setAccessible(true);
        root.set(null, null);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time so background
        // threads can post results; the final assertTrue fails the test if the condition never
        // held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the queued work in the job's service, as the job scheduler does, until done. */
    private void runWork(BooleanSupplier done) throws InterruptedException {
        // Idles first so that work posted to the main looper, such as a broadcast receiver's
        // enqueue, has run before the job is inspected.
        ShadowLooper.idleMainLooper();
        // The job must carry id 1000000 and target BackupService; onHandleWork is then called
        // directly rather than through the scheduler.
        assertEquals(1000000, WorkKeepingJobScheduler.job.getId());
        assertEquals(BackupService.class.getName(), WorkKeepingJobScheduler.job.getService().getClassName());
        BackupService service = Robolectric.setupService(BackupService.class);
        for (JobWorkItem item : WorkKeepingJobScheduler.work) {
            service.onHandleWork(item.getIntent());
        }
        // Cleared so a later runWork in the same test does not replay this work.
        WorkKeepingJobScheduler.work.clear();
        waitFor(done);
    }

    private Intent response(String action) {
        // Returns the first broadcast sent with the full action, or null if none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((ACTION + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void requestBackupUploadsTheSettingsAndStoresTheVersion() throws Exception {
        BackupService.requestBackup(app);
        // Completion shows as the backupSuccessVersion preference becoming 1.0.
        runWork(() -> "1.0".equals(PreferenceUtils.getString(app, "backupSuccessVersion")));

        // The uploaded settings land in OWNER01/PARAMETERS/001.json; acceptTermsDate carries the
        // acceptanceVersion "3" and pushSetting carries the false userPushSetting, both from
        // setUp.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(cloud.getRoot(), "OWNER01/PARAMETERS/001.json").toPath())));
        assertEquals("3", json.getString("acceptTermsDate"));
        assertFalse(json.getBoolean("pushSetting"));
        // A backup started by requestBackup sends no RESPONSE_BACKUP_ALL broadcast; the
        // broadcast-started backup in the next test does.
        assertEquals(null, response("RESPONSE_BACKUP_ALL"));
    }

    @Test
    public void cloudSetBacksUpThenRestoresOnAFreshInstall() throws Exception {
        // The id extra must come back on the response broadcast, 7 here and 8 for the restore.
        app.sendBroadcast(new Intent(ACTION + "REQUEST_BACKUP_ALL").putExtra("id", 7L));
        runWork(() -> response("RESPONSE_BACKUP_ALL") != null);
        assertEquals(7L, response("RESPONSE_BACKUP_ALL").getLongExtra("id", 0L));
        assertEquals("1.0", PreferenceUtils.getString(app, "backupSuccessVersion"));

        // A fresh install: no preferences and no files.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Reverse order deletes children before their parents, so each folder is already empty
        // when its turn comes.
        try (Stream<java.nio.file.Path> files = Files.walk(app.getFilesDir().toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }

        app.sendBroadcast(new Intent(ACTION + "REQUEST_RESTORE_ALL").putExtra("id", 8L));
        runWork(() -> response("RESPONSE_RESTORE_ALL") != null);
        assertEquals(8L, response("RESPONSE_RESTORE_ALL").getLongExtra("id", 0L));
        // The restore brings back the values setUp stored before the backup.
        assertEquals("3", PreferenceUtils.getString(app, "acceptanceVersion"));
        assertFalse(PreferenceUtils.getBooleanWithDefault(app, "userPushSetting", true));
    }

    private Message restore(String owner) throws InterruptedException {
        List<Message> replies = new ArrayList<>();
        // Requests app id APP01 with code 1; the reply's what must be 257 and its arg2 the
        // returned request id.
        int id = ServiceFacade.startRequestWithAppId(app, owner, "APP01", 1, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        });
        waitFor(() -> !replies.isEmpty());
        assertEquals(257, replies.get(0).what);
        assertEquals(id, replies.get(0).arg2);
        return replies.get(0);
    }

    /** Each restore looks in its own owner's folder: nothing stored, a file it cannot read, no valid owner. */
    @Test
    public void restoreRepliesAnErrorWhenThereIsNothingToRestore() throws Exception {
        assertEquals(-404, restore("OWNER01").arg1);
        // A lone brace cannot be parsed as JSON, so OWNER02's restore replies -2 where an empty
        // folder gave -404.
        File stored = new File(cloud.getRoot(), "OWNER02/PARAMETERS/001.json");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "{".getBytes());
        assertEquals(-2, restore("OWNER02").arg1);
        assertEquals(-1, restore("00000000").arg1);
    }

    @Test
    public void clearAuthDataClearsTheCheckFile() throws Exception {
        // Storage is checked and then initialized, which returns 0, before the check file exists
        // on disk.
        BackupStorage.checkStorageState(app);
        assertEquals(0, BackupStorage.initStorage(app));
        File check = new File(BackupStorage.getCheckFilePath(app));
        assertTrue(check.exists());

        BackupService.requestClearAuthData(app);
        // Clear-auth is complete once the check file is gone.
        runWork(() -> !check.exists());
    }
}
