/*
 * Drives the floating-button overlay of BackkeyService through FloatingPref and simulated touches.
 * setUp grants overlay and accessibility permission before each test builds its settings. Most
 * tests write preferences first and then connect the service, which draws from the stored values.
 * Later preference writes are expected to reshape the live windows without reconnecting. Windows
 * are found through TestHost by a view id they contain, and the accessibility shadow records which
 * global actions the taps triggered.
 */
package com.appspot.app58us.backkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private FloatingPref pref;
    private BackkeyService service;

    @Before
    public void setUp() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        TestHost.enableAccessibilityService();
        pref = new FloatingPref(TestHost.app());
    }

    /**
     * Buttons are addressed by layout slot id; which action a slot fires depends on the stored
     * orders, as ordersPickTheSlotsAndTheTypePicksTheIconSet shows.
     */
    private View slot(int id) {
        return TestHost.window(R.id.button_layout).findViewById(id);
    }

    private void tap(View view) {
        // A down and an up at the same point with no pause between them count as a tap.
        TestHost.touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        TestHost.touch(view, MotionEvent.ACTION_UP, 100, 200);
    }

    /** Holds past the long-press timeout, then moves by (+30, -10) and lets go. */
    private void longPressAndMove(View view) throws InterruptedException {
        TestHost.touch(view, MotionEvent.ACTION_DOWN, 100, 200);
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 50); // the app reads the wall clock
        TestHost.touch(view, MotionEvent.ACTION_MOVE, 130, 190);
        TestHost.touch(view, MotionEvent.ACTION_UP, 130, 190);
    }

    /**
     * Reads the live window parameters, so x and y reflect any drag applied to the overlay.
     */
    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) TestHost.window(R.id.button_layout).getLayoutParams();
    }

    @Test
    public void overlayIsDrawnFromTheSettingsAndRemovedWhenOff() throws Exception {
        pref.setButtonSize(12);
        pref.setButtonAlpha(100);
        pref.setButtonMargin(5);
        service = TestHost.connectService();
        ImageView back = (ImageView) slot(R.id.back);
        // A stored size of 12 yields a 60-pixel-wide button on this default-density device.
        assertEquals(60, back.getLayoutParams().width);
        assertEquals(5, ((LinearLayout.LayoutParams) back.getLayoutParams()).topMargin);
        assertEquals(100, back.getImageAlpha());
        LinearLayout row = (LinearLayout) TestHost.window(R.id.button_layout).findViewById(R.id.button_layout);
        // Vertical is the layout when the orientation has not been set.
        assertEquals(LinearLayout.VERTICAL, row.getOrientation());

        pref.setButtonOrientation(true);
        // The same row object flips without a reconnect, so the running service reacts to the
        // preference write itself.
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        pref.setActive(false);
        // Turning the feature off removes the overlay window altogether rather than hiding it.
        assertNull(TestHost.window(R.id.button_layout));
        pref.setActive(true);
        assertNotNull(TestHost.window(R.id.button_layout));
    }

    @Test
    public void tapPerformsTheActionAndALongPressDragsAndSavesThePosition() throws Exception {
        pref.setVibrate(true);
        service = TestHost.connectService();
        tap(slot(R.id.back));
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        // With vibrate on, a tap vibrates for 50 ms.
        assertEquals(50, shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        int startX = params().x;
        longPressAndMove(slot(R.id.home));
        assertEquals(startX + 30, params().x);
        // The move of -10 lands at -10, so the unmoved overlay sits at y 0.
        assertEquals(-10, params().y);
        // The dragged position is saved as the portrait point because the device is in portrait.
        assertEquals(startX + 30, pref.getPortraitPointX(0));
        assertEquals(-10, pref.getPortraitPointY(0));
        // The drag fires no action; the list still holds only the earlier back tap.
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void aLockedPositionTurnsALongPressIntoATap() throws Exception {
        pref.setLockPotision(true);
        service = TestHost.connectService();
        int startX = params().x;
        longPressAndMove(slot(R.id.recents));
        assertEquals(startX, params().x);
        // Nothing was stored, so the getter returns the passed default of -1.
        assertEquals(-1, pref.getPortraitPointX(-1));
        // With the position locked, the held press acts as a tap on the recents slot.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void ordersPickTheSlotsAndTheTypePicksTheIconSet() throws Exception {
        // Home order 7 lies outside 0 to 3, yet it still ends up in the last slot; type 3 selects
        // a separate icon set.
        pref.edit().putInt(FloatingPref.KEY_BACK_ORDER, 0).putInt(FloatingPref.KEY_RECENTS_ORDER, 1)
                .putInt(FloatingPref.KEY_NOTIFICATIONS_ORDER, 2).putInt(FloatingPref.KEY_HOME_ORDER, 7)
                .putInt(FloatingPref.KEY_BUTTON_TYPE, 3).commit();
        service = TestHost.connectService();
        // Taps go in layout order, slot by slot.
        for (int id : new int[] {R.id.notifications, R.id.home, R.id.back, R.id.recents}) {
            tap(slot(id));
        }
        // Each slot fires the action whose order equals its position, so the slot ids name
        // positions, not actions.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_HOME),
                shadowOf(service).getGlobalActionsPerformed());
        assertEquals(R.drawable.ic_floating_back_l, shadowOf(((ImageView) slot(R.id.notifications)).getDrawable()).getCreatedFromResId());
        // The last slot, holding home, shows the home icon of the type-3 set.
        assertEquals(R.drawable.ic_floating_home_l2, shadowOf(((ImageView) slot(R.id.recents)).getDrawable()).getCreatedFromResId());
        pref.setButtonType(1);
        // Changing the type redraws the icons live: types 1 and 4 map to other icon sets.
        assertEquals(R.drawable.ic_floating_back_4, shadowOf(((ImageView) slot(R.id.notifications)).getDrawable()).getCreatedFromResId());
        pref.setButtonType(4);
        assertEquals(R.drawable.ic_floating_back, shadowOf(((ImageView) slot(R.id.notifications)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachOrientationHasItsOwnSwitchAndPosition() throws Exception {
        pref.setLandscapePoint(11, 22);
        service = TestHost.connectService();
        assertNotNull(TestHost.window(R.id.button_layout));
        // Turning off the portrait switch while in portrait removes the overlay.
        pref.setTerminalPortrait(false);
        assertNull(TestHost.window(R.id.button_layout));

        RuntimeEnvironment.setQualifiers("+land");
        // The rotation is handed to the service directly after the qualifiers switch to landscape.
        service.onConfigurationChanged(service.getResources().getConfiguration());
        // Landscape has its own switch, still off here, so no overlay appears.
        assertNull(TestHost.window(R.id.button_layout));
        pref.setTerminalLandscape(true);
        assertEquals(11, params().x);
        // Landscape uses the point stored for landscape, not the portrait one.
        assertEquals(22, params().y);
    }

    @Test
    public void iconModeExpandsOnTapAndCollapsesAfterTheCloseTimeOrAnAction() throws Exception {
        // A close time of 1 should collapse the expanded buttons on its own; the loop below waits
        // up to five seconds of wall-clock time for it.
        pref.setIcon(true);
        pref.setIconCloseTime(1);
        service = TestHost.connectService();
        View icon = TestHost.window(R.id.icon_layout).findViewById(R.id.icon_layout);
        View buttons = TestHost.window(R.id.button_layout).findViewById(R.id.button_layout);
        // In icon mode only the icon shows at first.
        assertEquals(View.GONE, buttons.getVisibility());

        tap(slot(R.id.icon_button));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(View.GONE, icon.getVisibility());
        long deadline = System.nanoTime() + 5_000_000_000L;
        // Real sleeps let wall-clock time pass, and each drain runs whatever the app has posted by
        // then.
        while (buttons.getVisibility() != View.GONE && System.nanoTime() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.GONE, buttons.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());

        // With a close time of 0, performing an action still collapses the buttons.
        pref.setIconCloseTime(0);
        tap(slot(R.id.icon_button));
        tap(slot(R.id.home));
        assertEquals(View.GONE, buttons.getVisibility());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
    }
}
