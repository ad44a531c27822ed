/*
 * Checks that WebFileClient.download hands its callback either a result or an error, and in each
 * case shown never both. The download helper collects the callback arguments in a blocking queue.
 * It alternates idling the main looper with a short poll, so callbacks posted to the main thread
 * get delivered, and it returns null after 2000 empty rounds. The cases are the configured version
 * URL, a host and path passed separately, a missing file, and a host whose certificate was
 * revoked.
 */
package app.net.webfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.StandInNetwork;
import app.settings.store.AppSettings;
import app.webview.util.AppUtils;
import standin.net.StandInServer;

/** The web file download hands the file, or the failure, to its callback. */
@RunWith(RobolectricTestRunner.class)
public class WebFileClientTest {

    private static Object[] download(String host, String path) throws InterruptedException {
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        new WebFileClient(RuntimeEnvironment.getApplication()).download(host, path,
                (result, error) -> results.add(new Object[]{result, error}));
        Object[] got = null;
        // Each round waits up to 10 ms, so the wait is bounded at roughly 20 seconds plus looper
        // work.
        for (int i = 0; i < 2000 && got == null; i++) {
            ShadowLooper.idleMainLooper();
            got = results.poll(10, TimeUnit.MILLISECONDS);
        }
        return got;
    }

    @Test
    public void downloadDeliversTheFileOrTheError() throws Exception {
        StandInServer server = StandInNetwork.setUp();
        // Loads the settings so that the UrlInfo section can supply the version URL; the path
        // argument is null because that URL is already complete.
        AppUtils.initSettings(RuntimeEnvironment.getApplication());
        Object[] got = download(AppSettings.getInstance().getProvider().getSection("UrlInfo")
                .getString("url_get_app_version"), null);
        assertEquals("{\"version_SHA2\":\"1.0\"}", got[0]);
        assertNull(got[1]);
        // the host and the file's path apart
        got = download("app.example.com", "/version.json");
        assertEquals("{\"version_SHA2\":\"1.0\"}", got[0]);
        assertNull(got[1]);

        // A path that the server does not have yields a null result and a non-null error.
        got = download("app.example.com/no-such-file.json", null);
        assertNull(got[0]);
        assertNotNull(got[1]);

        // Revoking the host's certificate makes the download fail through the error argument.
        server.ca.revoke(server.certify("revoked.example.net"));
        got = download("revoked.example.net/version.json", null);
        assertNull(got[0]);
        assertNotNull(got[1]);
    }
}
