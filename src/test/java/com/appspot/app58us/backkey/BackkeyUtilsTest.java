/*
 * Checks the display-geometry and navigation-bar helpers of BackkeyUtils and Utils on a
 * Robolectric device fixed at 360x640 dp with xhdpi density. One test reads sizes through the
 * activity's window manager. The other flips the shadowed permanent-menu-key flag to see how each
 * helper decides whether a navigation bar exists.
 */
package com.appspot.app58us.backkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowViewConfiguration;

import app.backkey.util.BackkeyUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackkeyUtilsTest {

    @Test
    public void geometryComesFromTheDisplay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // xhdpi scales dp by 2, so 360x640 dp gives 720x1280 pixels, and both size helpers must
        // agree on it.
        assertEquals(new Point(720, 1280), BackkeyUtils.getScreenSize(windowManager));
        assertEquals(new Point(720, 1280), Utils.getRealSize(windowManager));
        // The ad width stays in dp, 360, not the 720 pixels reported above.
        assertEquals(360, BackkeyUtils.getAdSize(activity).getWidth());
        // The host shows no system bars, so their insets are 0.
        assertEquals(0, BackkeyUtils.getNavigationBarHeight(activity));
        assertEquals(0, BackkeyUtils.getNavigationBarWidth(activity));
    }

    @Test
    public void aMenuKeyWithoutABarMeansNoNavigationBar() {
        Context context = TestHost.app();
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        assertFalse(BackkeyUtils.hasNavigationBar(context));
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        assertTrue(BackkeyUtils.hasNavigationBar(context));
        // With no menu key this helper still reports no bar, so it and hasNavigationBar give
        // different answers in this state.
        assertFalse(Utils.hasNaviBar(context));
    }
}
