/*
 * Enqueues UpdateWorker once through WorkManager after a simulated process start, then polls its
 * state until it finishes or ten seconds pass, and expects SUCCEEDED.
 */
package com.appspot.app58us.backkey;

import static org.junit.Assert.assertEquals;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateWorkerTest {

    @Test
    public void runsAndSucceeds() throws Exception {
        // Clears the previous test's WorkManager and startup singletons, so getInstance below gets
        // the instance built by the startup provider.
        TestHost.startProcess();
        WorkManager workManager = WorkManager.getInstance(TestHost.app());
        OneTimeWorkRequest request = OneTimeWorkRequest.from(UpdateWorker.class);
        workManager.enqueue(request);
        WorkInfo.State state = null;
        // Polls every 50 ms for up to 10 seconds (10_000_000_000 ns), idling the main looper each
        // time so work posted there can run.
        for (long deadline = System.nanoTime() + 10_000_000_000L; System.nanoTime() < deadline; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            state = workManager.getWorkInfoById(request.getId()).get().getState();
            if (state.isFinished()) {
                break;
            }
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
    }
}
