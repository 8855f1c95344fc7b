/*
 * Tests AnalyticsWorker under Robolectric against a local Python stub server that is started
 * before each test and stopped after it. Each test enqueues one worker with a string array of
 * events and reads its final WorkInfo state. Well-formed JSON events should succeed, malformed
 * input should fail, and a stopped server should leave the work enqueued for a retry.
 */
package mobi.galrador.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AnalyticsWorkerTest {
    private Process server;

    @Before
    public void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/analytics_server.py").inheritIO().start();
        // Polls port 443 every 100 ms, up to 300 times (about 30 seconds), and returns on the
        // first connection. If the server never answers, the loop simply ends.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    private WorkInfo run(String... events) throws Exception {
        // The test WorkManager runs work synchronously, so the state read after enqueueing is
        // already final.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AnalyticsWorker.class)
                .setInputData(new Data.Builder().putStringArray("events", events).build()).build();
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        workManager.enqueue(request).getResult().get();
        return workManager.getWorkInfoById(request.getId()).get();
    }

    @Test
    public void postsEventsAndSucceedsOnOk() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, run("{\"a\":1}", "{\"b\":2}").getState());
        // Waits up to 5 seconds for each Volley dispatcher thread and requires it to have ended,
        // which shows the worker stopped its request queue.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof NetworkDispatcher) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void failsForGoodOnErr() throws Exception {
        assertEquals(WorkInfo.State.FAILED, run("not json").getState());
    }

    @Test
    public void retriesWhenServerIsDown() throws Exception {
        stopServer();
        // ENQUEUED means the worker asked for a retry rather than failing.
        assertEquals(WorkInfo.State.ENQUEUED, run("{\"a\":1}").getState());
    }
}
