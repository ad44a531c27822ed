/*
 * Runs SyncController.startSync end to end and checks both its reply and its side effects. A file
 * stored in the cloud folder under OWNER01/002 is expected to overwrite the local source file.
 * CacheStore is then queried and must list the synced entry. A second sync, against a source whose
 * parent folder was never created, must reply with an error. Replies arrive on a main-looper
 * Handler that copies each message into a list, and BackupServiceTest.waitFor pumps that looper
 * until a reply lands.
 */
package app.cache.task;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.sync.SyncController;
import app.push.BackupServiceTest;
import app.storage.model.KeyValue;
import app.storage.model.StorageData;
import cloud.storage.CloudStorage;

/**
 * A sync downloads the info file, moves it beside its source and caches its cloud entry; without
 * the source's folder it replies an error.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheWorkerTest {

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    @Test
    public void syncReplacesTheSourceAndTheCacheListsIt() throws Exception {
        // Points cloud storage at this test's temporary folder and resets BackupStorage's
        // remembered root, so the run starts from an empty cloud.
        BackupServiceTest.newProcess(cloud);
        Application app = RuntimeEnvironment.getApplication();
        File stored = new File(cloud.getRoot(), "OWNER01/002/info.dat");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "new".getBytes());
        File source = new File(app.getFilesDir(), "data/info.dat");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "old".getBytes());

        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message because the looper recycles the original after
                // handleMessage returns, which would reset what and arg1 before the assertions
                // read them.
                replies.add(Message.obtain(msg));
            }
        };
        new SyncController().startSync(app, 2, source.getPath(), 5, new KeyValue("OWNER01", "APP01"), handler);
        // The sync finishes off the test thread; waitFor idles the main looper so the reply is
        // delivered, and it fails after about five seconds without one.
        BackupServiceTest.waitFor(() -> !replies.isEmpty());
        assertEquals(258, replies.get(0).what);
        assertEquals(0, replies.get(0).arg1);
        // The local file now holds the cloud bytes, with "new" replacing "old".
        assertEquals("new", new String(Files.readAllBytes(source.toPath())));

        // Builds a one-slot query that is locked to folder 002 and named by the id of the first
        // entry CloudStorage lists at the owner's root; two results come back, the second being
        // the synced file.
        StorageData folder = new StorageData();
        folder.allocateSlot(1);
        folder.setLocked(1, true);
        folder.setPath(1, "002");
        folder.setDisplayName(1, CloudStorage.list("OWNER01", "")[0].id);
        StorageData[] cached = new CacheStore().query(1, folder);
        assertEquals(2, cached.length);
        assertEquals("002/info.dat", cached[1].getPath(1));

        replies.clear();
        // The gone folder is never created, so this sync replies with the same what code but arg1
        // -1.
        new SyncController().startSync(app, 2, new File(app.getFilesDir(), "gone/info.dat").getPath(), 6,
                new KeyValue("OWNER01", "APP01"), handler);
        BackupServiceTest.waitFor(() -> !replies.isEmpty());
        assertEquals(258, replies.get(0).what);
        assertEquals(-1, replies.get(0).arg1);
    }
}
