/*
 * Drives the navigation-bar overlay of BackkeyService through NavibarPrefs, simulated touches and
 * window insets. setUp grants both permissions and connects the service, so each test only has to
 * turn the feature on to get the bar window. The first test covers layout, taps and dragging,
 * using raw preference keys. The second covers hiding along with the system bar and stopping while
 * the screen is off.
 */
package com.appspot.app58us.backkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.backkey.util.NavBarVisibilityView;
import app.backkey.util.NavibarPrefs;

@RunWith(RobolectricTestRunner.class)
public class NavibarControllerTest {
    private NavibarPrefs prefs;
    private BackkeyService service;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        TestHost.enableAccessibilityService();
        prefs = new NavibarPrefs(TestHost.app());
        service = TestHost.connectService();
    }

    private static View bar() {
        return TestHost.window(R.id.layout);
    }

    @Test
    public void barIsDrawnFromTheSettingsTapsAndDrags() throws Exception {
        // The raw keys are committed before the switch turns on, so the bar is first drawn with
        // all of them.
        prefs.edit().putInt("back_order", 0).putInt("notifications_order", 2).putInt("button_type", 3)
                .putInt("button_position", 136).putInt("button_margin_portrait2", 40).commit();
        prefs.setActive(true);
        View root = bar();
        ImageView first = root.findViewById(R.id.nb_notifications);
        // Slots are positions here too: the nb_notifications slot carries back, order 0, with the
        // type-3 back icon.
        assertEquals(R.drawable.ic_navibar_back_l, shadowOf(first.getDrawable()).getCreatedFromResId());
        // At these settings each icon gets a 10-pixel left margin and is scaled to 0.7.
        assertEquals(10, ((LinearLayout.LayoutParams) first.getLayoutParams()).leftMargin);
        assertEquals(0.7f, first.getScaleX(), 0.001f);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        // With position 136 and a portrait margin of 40, the window lands at y 245 and x 40.
        assertEquals(470 / 2 + 10, params.y);
        assertEquals(320 / 4 - 40, params.x);

        TestHost.touch(first, MotionEvent.ACTION_DOWN, 100, 200);
        TestHost.touch(first, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());

        TestHost.touch(first, MotionEvent.ACTION_DOWN, 100, 200);
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 50); // the app reads the wall clock
        TestHost.touch(first, MotionEvent.ACTION_MOVE, 125, 260);
        TestHost.touch(first, MotionEvent.ACTION_UP, 125, 260);
        // The drag of +25, +60 moves x by 25 only; y stays put, so the bar drags only
        // horizontally.
        assertEquals(320 / 4 - 40 + 25, params.x);
        assertEquals(470 / 2 + 10, params.y);
        // The new x is saved as the portrait x.
        assertEquals(320 / 4 - 40 + 25, prefs.getPortraitX(0));
        // The drag fires no action beyond the earlier tap.
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void barHidesWithTheSystemBarAndStopsWhileTheScreenIsOff() {
        prefs.setActive(true);
        // The bar's visibility follows a separate monitor window that receives the window insets.
        NavBarVisibilityView monitor = (NavBarVisibilityView) TestHost.windows().stream()
                .filter(view -> view instanceof NavBarVisibilityView).findFirst().get();
        monitor.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.navigationBars(), false).build());
        // Insets with the navigation bar hidden set the bar to GONE, and visible insets bring it
        // back.
        assertEquals(View.GONE, bar().getVisibility());
        monitor.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.navigationBars(), true).build());
        assertEquals(View.VISIBLE, bar().getVisibility());

        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // Screen off removes the bar window, and unlocking, reported as USER_PRESENT, adds it
        // again.
        assertNull(bar());
        service.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNotNull(bar());
    }
}
