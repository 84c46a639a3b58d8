/*
 * Checks the two permission-watching services. Each one is started and must keep running without
 * opening anything while its permission is missing. Once the overlay or accessibility permission
 * appears, it must open MainActivity as a new task and stop itself. A shared helper drives both
 * cases, with the grant step passed in.
 */
package com.appspot.app58us.backkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class CheckServicesTest {

    /** Polls for a while without the permission, grants it, and checks that MainActivity opens. */
    private static void pollsUntilGranted(Class<? extends Service> type, Runnable grant) {
        Application app = (Application) TestHost.app();
        Service service = Robolectric.buildService(type).create().startCommand(0, 1).get();
        // Two seconds of simulated main-looper time lets any repeated check run several times
        // before the permission exists.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service).isStoppedBySelf());

        grant.run();
        // The service must notice the grant within 300 ms of simulated time.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK, since there is
        // no calling task to join.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void overlayCheckReopensMainActivityOnceAllowed() {
        pollsUntilGranted(CheckOverlayService.class, () -> ShadowSettings.setCanDrawOverlays(true));
    }

    @Test
    public void accessibilityCheckReopensMainActivityOnceEnabled() {
        pollsUntilGranted(CheckAccessibilityService.class, TestHost::enableAccessibilityService);
    }
}
