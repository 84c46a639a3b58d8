/*
 * Keeps a floating navigation bar's settings in two private SharedPreferences files and exposes
 * them as typed getters and setters. Feature flags, button order and visibility, colors, margins
 * and the widget id go in the "navibar" file. Saved on-screen points for the bar and for the
 * widget go in "navibar_nl". Each setter writes through commit(), which stores the change
 * synchronously before returning. Getters fall back to fixed defaults when a key is absent, and
 * the point getters take their default from the caller.
 */
package com.appspot.app58us.backkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class NaviBarPref {
	public static final String KEY_LANDSCAPE_X = "landscape_x";

	public static final String KEY_LANDSCAPE_Y = "landscape_y";

	public static final String KEY_TERMINAL_LANDSCAPE = "terminal_landscape";

	public static final String KEY_TERMINAL_PORTRAIT = "terminal_portrait";

	public static final String KEY_PORTRAIT_X = "portrait_x";

	public static final String KEY_PORTRAIT_Y = "portrait_y";

	public static final String KEY_LOCK_POTISION = "lock_potision";

	public static final String KEY_VIBRATE = "vibrate";

	public static final String KEY_ACTIVE = "active";

	public static final String KEY_HOME_ORDER = "home_order";
	public static final String KEY_NOTIFICATIONS_ORDER = "notifications_order";
	public static final String KEY_BACK_ORDER = "back_order";
	public static final String KEY_RECENTS_ORDER = "recents_order";
	public static final String KEY_NOTIFICATIONS = "notifications";
	public static final String KEY_HOME = "home";
	public static final String KEY_BACK = "back";
	public static final String KEY_RECENTS = "recents";

	public static final int INVALID_ID = -1;

	public static final String PREF_NAME_NL = "navibar_nl";
	public static final String PREF_NAME = "navibar";

	/**
	 * Main settings file; every key except the point coordinates lives here.
	 */
	private SharedPreferences mPref;
	/**
	 * Coordinate file for bar and widget positions, kept apart from the settings so that
	 * clearWidget can remove the widget points by key without affecting them.
	 */
	private SharedPreferences mPrefNl;

	/**
	 * Both files are opened in MODE_PRIVATE, so only this app can read them; the context must be
	 * non-null.
	 */
	public NaviBarPref(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mPrefNl = context.getSharedPreferences(PREF_NAME_NL, Context.MODE_PRIVATE);
	}

	public boolean isActive() {
		return mPref.getBoolean(KEY_ACTIVE, false);
	}

	public void setActive(boolean active) {
		mPref.edit().putBoolean(KEY_ACTIVE, active).commit();
	}

	public boolean isVibrate() {
		return mPref.getBoolean(KEY_VIBRATE, false);
	}

	public void setVibrate(boolean vibrate) {
		mPref.edit().putBoolean(KEY_VIBRATE, vibrate).commit();
	}

	public boolean isLockPotision() {
		return mPref.getBoolean(KEY_LOCK_POTISION, false);
	}

	public void setLockPotision(boolean lockPotision) {
		mPref.edit().putBoolean(KEY_LOCK_POTISION, lockPotision).commit();
	}

	/**
	 * Until stored, the default orders give each button a distinct slot: notifications 0, home 1,
	 * back 2, recents 3. No setter for these is defined here; the values can be written through
	 * edit() under the KEY_*_ORDER names.
	 */
	public int getNotificationsOrder() {
		return mPref.getInt(KEY_NOTIFICATIONS_ORDER, 0);
	}

	public int getHomeOrder() {
		return mPref.getInt(KEY_HOME_ORDER, 1);
	}

	public int getBackOrder() {
		return mPref.getInt(KEY_BACK_ORDER, 2);
	}

	public int getRecentsOrder() {
		return mPref.getInt(KEY_RECENTS_ORDER, 3);
	}

	/**
	 * The four button-visibility flags default to true, so every button shows until its key is
	 * stored as false.
	 */
	public boolean isHome() {
		return mPref.getBoolean(KEY_HOME, true);
	}

	public boolean isBack() {
		return mPref.getBoolean(KEY_BACK, true);
	}

	public boolean isRecents() {
		return mPref.getBoolean(KEY_RECENTS, true);
	}

	public boolean isNotifications() {
		return mPref.getBoolean(KEY_NOTIFICATIONS, true);
	}

	/**
	 * Defaults differ by orientation: landscape is false, while portrait is true.
	 */
	public boolean isTerminalLandscape() {
		return mPref.getBoolean(KEY_TERMINAL_LANDSCAPE, false);
	}

	public boolean isTerminalPortrait() {
		return mPref.getBoolean(KEY_TERMINAL_PORTRAIT, true);
	}

	public void setTerminalLandscape(boolean terminal) {
		mPref.edit().putBoolean(KEY_TERMINAL_LANDSCAPE, terminal).commit();
	}

	public void setTerminalPortrait(boolean terminal) {
		mPref.edit().putBoolean(KEY_TERMINAL_PORTRAIT, terminal).commit();
	}

	/**
	 * Both coordinates go into one editor, so a single commit stores x and y as a pair.
	 */
	public void setLandscapePoint(int x, int y) {
		mPrefNl.edit().putInt(KEY_LANDSCAPE_X, x).putInt(KEY_LANDSCAPE_Y, y).commit();
	}

	public void setPortraitPoint(int x, int y) {
		mPrefNl.edit().putInt(KEY_PORTRAIT_X, x).putInt(KEY_PORTRAIT_Y, y).commit();
	}

	/**
	 * Returns defValue until a point has been saved; for example, getLandscapePointX(100) before
	 * any setLandscapePoint call gives 100. The same applies to the other point getters.
	 */
	public int getLandscapePointX(int defValue) {
		return mPrefNl.getInt(KEY_LANDSCAPE_X, defValue);
	}

	public int getLandscapePointY(int defValue) {
		return mPrefNl.getInt(KEY_LANDSCAPE_Y, defValue);
	}

	public int getPortraitPointX(int defValue) {
		return mPrefNl.getInt(KEY_PORTRAIT_X, defValue);
	}

	public int getPortraitPointY(int defValue) {
		return mPrefNl.getInt(KEY_PORTRAIT_Y, defValue);
	}

	public static final String KEY_BUTTON_TYPE = "button_type";

	public void setButtonType(int buttonType) {
		mPref.edit().putInt(KEY_BUTTON_TYPE, buttonType).commit();
	}

	public int getButtonType() {
		return mPref.getInt(KEY_BUTTON_TYPE, 0);
	}

	public void setButtonBackground(int color) {
		mPref.edit().putInt(KEY_BUTTON_BACKGROUND, color).commit();
	}

	public static final String KEY_BUTTON_BACKGROUND = "button_background";

	public int getButtonBackground() {
		// Default is opaque black, with alpha 255.
		return mPref.getInt(KEY_BUTTON_BACKGROUND, Color.argb(255, 0, 0, 0));
	}

	public static final String KEY_TOUCH_COLOR = "touch_color";

	public void setTouchColor(int color) {
		mPref.edit().putInt(KEY_TOUCH_COLOR, color).commit();
	}

	public int getTouchColor() {
		// Default is a translucent orange with alpha 136 out of 255, so the touch highlight lets
		// what is beneath show through.
		return mPref.getInt(KEY_TOUCH_COLOR, Color.argb(136, 255, 165, 0));
	}

	public static final String KEY_BUTTON_COLOR = "button_color";
	public void setButtonColor(int color) {
		mPref.edit().putInt(KEY_BUTTON_COLOR, color).commit();
	}
	public int getButtonColor() {
		// Default is opaque white, drawn over the default black background.
		return mPref.getInt(KEY_BUTTON_COLOR, Color.argb(255, 255, 255, 255));
	}

	public static final String KEY_BUTTON_MARGIN_LANDSCAPE = "button_margin_landscape";
	public void setButtonMarginLandscape(int value) {
		mPref.edit().putInt(KEY_BUTTON_MARGIN_LANDSCAPE, value).commit();
	}
	public int getButtonMarginLandscape() {
		// Both margin getters default to 0 when nothing is stored.
		return mPref.getInt(KEY_BUTTON_MARGIN_LANDSCAPE, 0);
	}

	public static final String KEY_BUTTON_MARGIN_PORTRAIT = "button_margin_portrait";
	public void setButtonMarginPortrait(int value) {
		mPref.edit().putInt(KEY_BUTTON_MARGIN_PORTRAIT, value).commit();
	}
	public int getButtonMarginPortrait() {
		return mPref.getInt(KEY_BUTTON_MARGIN_PORTRAIT, 0);
	}

	public static final String KEY_APPWIDGETID = "appWidgetId";
	public void setAppWidgetId(int appWidgetId) {
		mPref.edit().putInt(KEY_APPWIDGETID, appWidgetId).commit();
	}

	public static final String KEY_WIDGET_LANDSCAPE_X = "widget_landscape_x";
	public static final String KEY_WIDGET_LANDSCAPE_Y = "widget_landscape_y";
	public static final String KEY_WIDGET_PORTRAIT_X = "widget_portrait_x";
	public static final String KEY_WIDGET_PORTRAIT_Y = "widget_portrait_y";

	public void setWidgetLandscapePoint(int x, int y) {
		mPrefNl.edit().putInt(KEY_WIDGET_LANDSCAPE_X, x).putInt(KEY_WIDGET_LANDSCAPE_Y, y).commit();
	}

	public void setWidgetPortraitPoint(int x, int y) {
		mPrefNl.edit().putInt(KEY_WIDGET_PORTRAIT_X, x).putInt(KEY_WIDGET_PORTRAIT_Y, y).commit();
	}

	/**
	 * Returns INVALID_ID (-1) when no widget id has been stored, including after clearWidget.
	 */
	public int getAppWidgetId() {
		return mPref.getInt(KEY_APPWIDGETID, INVALID_ID);
	}

	public int getWidgetLandscapePointX(int defValue) {
		return mPrefNl.getInt(KEY_WIDGET_LANDSCAPE_X, defValue);
	}
	public int getWidgetLandscapePointY(int defValue) {
		return mPrefNl.getInt(KEY_WIDGET_LANDSCAPE_Y, defValue);
	}
	public int getWidgetPortraitPointX(int defValue) {
		return mPrefNl.getInt(KEY_WIDGET_PORTRAIT_X, defValue);
	}
	public int getWidgetPortraitPointY(int defValue) {
		return mPrefNl.getInt(KEY_WIDGET_PORTRAIT_Y, defValue);
	}
	/**
	 * Commits twice, once per file: the widget id is removed from the main file before the four
	 * widget coordinates are removed from the coordinate file. The bar's own points stay
	 * untouched.
	 */
	public void clearWidget() {
		mPref.edit().remove(KEY_APPWIDGETID).commit();

		SharedPreferences.Editor editor = mPrefNl.edit();
		editor.remove(KEY_WIDGET_LANDSCAPE_X);
		editor.remove(KEY_WIDGET_LANDSCAPE_Y);
		editor.remove(KEY_WIDGET_PORTRAIT_X);
		editor.remove(KEY_WIDGET_PORTRAIT_Y);
		editor.commit();
	}

	/**
	 * Hands out a new editor on the main file only, so coordinate keys cannot be reached this way;
	 * nothing is stored until the caller commits or applies it.
	 */
	public SharedPreferences.Editor edit() {
		return mPref.edit();
	}

	/**
	 * Returns the main settings file; the coordinate file is not exposed.
	 */
	public SharedPreferences getSharedPreferences() {
		return mPref;
	}
}
