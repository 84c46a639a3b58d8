/*
 * Drives MainActivity's two settings screens, the floating-button one and the navigation-bar one,
 * through their widgets. It checks what reaches FloatingPref, NavibarPrefs, WorkManager and the
 * overlay windows. open launches the activity with the package's launch intent and keeps the
 * controller for later pause/resume cycles, which make the activity re-check permission grants.
 * Small helpers set switches, seek bars and spinners, pick colours and drag list rows. answer
 * confirms the expected dialog message before pressing a button.
 */
package com.appspot.app58us.backkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.backkey.util.NavibarPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private View floating;
    private View navibar;

    @Before
    public void setUp() throws Exception {
        // Runs process start before any activity exists, so the worker queries below find
        // WorkManager already set up.
        TestHost.startProcess();
    }

    private MainActivity open() {
        Context app = TestHost.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Drains work the screens post during creation before their views are read.
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        // Both screens use the same child ids, so each lookup is scoped to its own container.
        floating = activity.findViewById(R.id.floating_container);
        navibar = activity.findViewById(R.id.navibar_container);
        return activity;
    }

    private void grantAll() {
        ShadowSettings.setCanDrawOverlays(true);
        TestHost.enableAccessibilityService();
    }

    private static void check(View screen, int id, boolean checked) {
        ((CompoundButton) screen.findViewById(id)).setChecked(checked);
    }

    private static void seek(View screen, int id, int progress) {
        ((SeekBar) screen.findViewById(id)).setProgress(progress);
    }

    private static void select(View screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        // A Spinner can report a selection change through a posted callback, so the looper is
        // drained before the stored value is read.
        ShadowLooper.idleMainLooper();
    }

    private static int position(View screen, int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
    }

    /** Opens a colour button's picker, moves its red bar to 0 and presses OK. */
    private static void pickColor(View screen, int id) {
        // Only the red channel is moved, so each stored colour checked below keeps its other
        // bytes.
        screen.findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.SeekBarRed)).setProgress(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Drags a row of a button list onto another row. */
    private static void drag(View screen, int from, int to) {
        DragDropListView list = screen.findViewById(R.id.list);
        View fromRow = list.getChildAt(from);
        View toRow = list.getChildAt(to);
        // The touches hit the vertical middle of each row at x 10 and go straight to the list's
        // onTouchEvent.
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromRow.getTop() + fromRow.getHeight() / 2f, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, toRow.getTop() + toRow.getHeight() / 2f, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, toRow.getTop() + toRow.getHeight() / 2f, 0));
    }

    private static void answer(int expectedMessage, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message tells which permission dialog is up: notice2 for the overlay, notice for
        // accessibility in the tests below.
        assertEquals(TestHost.app().getString(expectedMessage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static WorkInfo.State workerState() throws Exception {
        // The worker is tracked as unique work named UpdateWorker; an empty list means it was
        // never enqueued and is returned as null.
        List<WorkInfo> infos = WorkManager.getInstance(TestHost.app()).getWorkInfosForUniqueWork("UpdateWorker").get();
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    @Test
    public void launcherOpensBothSettingsScreens() {
        open();
        // Both screens come up shown, with four rows in the navigation-bar button list.
        assertTrue(floating.findViewById(R.id.switchIcon).isShown());
        assertTrue(navibar.findViewById(R.id.seekBarButtonPosition) != null);
        assertEquals(4, ((DragDropListView) navibar.findViewById(R.id.list)).getChildCount());
    }

    @Test
    public void floatingScreenStoresEverySetting() {
        open();
        FloatingPref pref = new FloatingPref(TestHost.app());
        check(floating, R.id.switchVibrate, true);
        check(floating, R.id.switchLockPosition, true);
        check(floating, R.id.checkBoxTerminalLandscape, true);
        check(floating, R.id.checkBoxTerminalPortrait, false);
        check(floating, R.id.switchIcon, true);
        check(floating, R.id.radioButtonHorizontal, true);
        seek(floating, R.id.seekBarButtonSize, 12);
        seek(floating, R.id.seekBarButtonAlpha, 100);
        seek(floating, R.id.seekBarButtonMargin, 7);
        seek(floating, R.id.seekBarIconWidth, 30);
        seek(floating, R.id.seekBarIconHeight, 160);
        // On this screen, type position 2 stores type 2, and close-time position 4 stores 10.
        select(floating, R.id.buttonTypeSpinner, 2);
        select(floating, R.id.iconCloseSpinner, 4);
        pickColor(floating, R.id.button_color);
        pickColor(floating, R.id.button_background);
        pickColor(floating, R.id.touch_color);
        pickColor(floating, R.id.colorButton);
        ((DragDropListView) floating.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.checkBoxItem).performClick();

        assertTrue(pref.isVibrate() && pref.isLockPotision() && pref.isTerminalLandscape() && pref.isIcon());
        assertFalse(pref.isTerminalPortrait());
        assertTrue(pref.isButtonOrientation());
        assertEquals(12, pref.getButtonSize());
        assertEquals(100, pref.getButtonAlpha());
        assertEquals(7, pref.getButtonMargin());
        assertEquals(30, pref.getIconWidth());
        assertEquals(160, pref.getIconHeight());
        assertEquals(2, pref.getButtonType());
        assertEquals(10, pref.getIconCloseTime());
        assertEquals(0xFF00FFFF, pref.getButtonColor());
        assertEquals(0x8800A500, pref.getTouchColor());
        assertEquals(0xFF000000, pref.getIconColor());
        // Clicking the row-1 checkbox turned that button off, which shows up as the home flag
        // being false.
        assertFalse(pref.isHome());
    }

    @Test
    public void navibarScreenStoresEverySetting() {
        open();
        NavibarPrefs prefs = new NavibarPrefs(TestHost.app());
        check(navibar, R.id.switchVibrate, true);
        check(navibar, R.id.switchLockPosition, true);
        check(navibar, R.id.checkBoxTerminalLandscape, true);
        check(navibar, R.id.checkBoxTerminalPortrait, false);
        seek(navibar, R.id.seekBarButtonMarginLandscape, 40);
        seek(navibar, R.id.seekBarButtonMarginPortrait, 20);
        seek(navibar, R.id.seekBarButtonSize, 90);
        seek(navibar, R.id.seekBarButtonPosition, 150);
        select(navibar, R.id.buttonTypeSpinner, 2);
        pickColor(navibar, R.id.button_color);
        pickColor(navibar, R.id.button_background);
        pickColor(navibar, R.id.touch_color);
        ((DragDropListView) navibar.findViewById(R.id.list)).getChildAt(3).findViewById(R.id.checkBoxItem).performClick();

        assertTrue(prefs.isVibrate() && prefs.isLockPosition() && prefs.isTerminalLandscape());
        assertFalse(prefs.isTerminalPortrait());
        assertEquals(40, prefs.getButtonMarginLandscape());
        assertEquals(20, prefs.getButtonMarginPortrait());
        assertEquals(90, prefs.getButtonSize());
        assertEquals(150, prefs.getButtonPosition());
        // On the navigation-bar screen, spinner position 2 stores type 3, one above the position.
        assertEquals(3, prefs.getButtonType());
        assertEquals(0xFF00FFFF, prefs.getButtonColor());
        assertEquals(0x79000000, prefs.getButtonBackground());
        assertEquals(0x8800A500, prefs.getTouchColor());
        // Clicking row 3's checkbox turned the recents button on.
        assertTrue(prefs.isRecents());
    }

    @Test
    public void screensShowStoredValuesAtTheirSpinnerPositions() {
        FloatingPref pref = new FloatingPref(TestHost.app());
        // Values are stored before the activity opens, so the screens must read them when they are
        // created.
        pref.setButtonType(3);
        pref.setIconCloseTime(8);
        NavibarPrefs prefs = new NavibarPrefs(TestHost.app());
        prefs.setButtonType(3);
        prefs.setButtonMarginLandscape(45);
        open();
        assertEquals(3, position(floating, R.id.buttonTypeSpinner));
        // Close time 8 sits at spinner position 3, and position 0 stores 0.
        assertEquals(3, position(floating, R.id.iconCloseSpinner));
        // The navigation-bar type spinner is offset by one: type 3 shows at position 2, and
        // position 1 stores 2.
        assertEquals(2, position(navibar, R.id.buttonTypeSpinner));
        assertEquals(45, ((SeekBar) navibar.findViewById(R.id.seekBarButtonMarginLandscape)).getProgress());
        select(floating, R.id.iconCloseSpinner, 0);
        select(navibar, R.id.buttonTypeSpinner, 1);
        assertEquals(0, pref.getIconCloseTime());
        assertEquals(2, prefs.getButtonType());
    }

    @Test
    public void dropRewritesTheOrders() {
        open();
        // Dragging row 0 onto row 2 gives the dragged button, notifications, order 2; the two rows
        // it passed move up to 0 and 1, and row 3 keeps order 3.
        drag(floating, 0, 2);
        FloatingPref pref = new FloatingPref(TestHost.app());
        assertEquals(2, pref.getNotificationsOrder());
        assertEquals(0, pref.getHomeOrder());
        assertEquals(1, pref.getBackOrder());
        assertEquals(3, pref.getRecentsOrder());
        // Dragging the last row to the top gives recents order 0 and pushes the others down by
        // one.
        drag(navibar, 3, 0);
        NavibarPrefs prefs = new NavibarPrefs(TestHost.app());
        assertEquals(0, prefs.getRecentsOrder());
        assertEquals(1, prefs.getNotificationsOrder());
        assertEquals(3, prefs.getBackOrder());
    }

    @Test
    public void floatingOnAsksOverlayThenAccessibilityThenStartsTheWorker() throws Exception {
        MainActivity activity = open();
        check(floating, R.id.switchActive, true);
        // Without overlay permission the first dialog is the overlay notice; OK opens the overlay
        // settings page and starts the overlay watcher.
        answer(R.string.notice2, DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        // The page is addressed with a package: URI so that Settings opens this app's entry.
        assertEquals("package:" + activity.getPackageName(), page.getDataString());
        assertEquals(CheckOverlayService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        // A pause/resume cycle makes the activity check the grants again; it now finds the overlay
        // allowed and moves on to accessibility.
        controller.pause().resume();
        answer(R.string.notice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(CheckAccessibilityService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        TestHost.enableAccessibilityService();
        // With both permissions granted, the resume finishes turning the feature on: the
        // preference is stored and the periodic worker is enqueued.
        controller.pause().resume();
        // Enqueued periodic work may already have started.
        WorkInfo.State state = workerState();
        assertTrue(state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING);
        assertTrue(new FloatingPref(activity).isActive());

        check(floating, R.id.switchActive, false);
        assertFalse(new FloatingPref(activity).isActive());
        // Turning the switch off cancels the unique work rather than removing it, so its state
        // reads CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, workerState());
    }

    @Test
    public void cancelTurnsTheFeatureOff() {
        open();
        check(floating, R.id.switchActive, true);
        // The neutral button cancels: the switch springs back off and nothing is stored as active.
        answer(R.string.notice2, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(((CompoundButton) floating.findViewById(R.id.switchActive)).isChecked());
        assertFalse(new FloatingPref(TestHost.app()).isActive());

        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay already allowed, the navigation-bar switch goes straight to the
        // accessibility notice.
        check(navibar, R.id.switchActive, true);
        answer(R.string.notice, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(((CompoundButton) navibar.findViewById(R.id.switchActive)).isChecked());
        assertFalse(new NavibarPrefs(TestHost.app()).isActive());
    }

    @Test
    public void navibarOnAndOffStartsAndStopsTheRunningBar() throws Exception {
        grantAll();
        TestHost.connectService();
        open();
        check(navibar, R.id.switchActive, true);
        // The service was connected before the switch moved, so the bar window appears live and is
        // found by its back button id.
        ShadowLooper.idleMainLooper();
        assertNotNull(TestHost.window(R.id.nb_back));
        check(navibar, R.id.switchActive, false);
        ShadowLooper.idleMainLooper();
        // Switching the feature off removes the bar window.
        assertNull(TestHost.window(R.id.nb_back));
    }
}
