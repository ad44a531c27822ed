package app.auth.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.nttdocomo.android.idmanager.DimServiceAppService;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.StandInIdManager;
import app.webview.util.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class IdManagerLauncherTest {

    /** Runs the call on a worker thread while the main looper delivers the service connections. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    @Test
    public void registersOnFirstContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DimServiceAppService idManager = StandInIdManager.install(18300);
        IdManagerResult result = offMainThread(() -> new IdManagerLauncher(app).checkService("shopservice", "UA", 1, 4, app));
        assertEquals(IdManagerResult.Status.SUCCESS, result.getStatus());
        assertEquals("UA/DCMauthoption:18300/", result.getDetail());

        idManager.changeAccount(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceUtils.getBoolean2(app, "deteleHistoryAndCookie"));
    }

    @Test
    public void refusesAnotherProtocol() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInIdManager.install(18300).protocolVersion = "2.0";
        IdManagerResult result = offMainThread(() -> new IdManagerLauncher(app).checkService("shopservice", "UA", 1, 4, app));
        assertEquals(IdManagerResult.Status.FAILURE, result.getStatus());
    }
}
