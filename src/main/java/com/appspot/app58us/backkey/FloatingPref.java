/*
 * Stores settings for a set of on-screen buttons and an icon in two Android SharedPreferences
 * files: saved landscape and portrait x/y positions go to one file, and every other setting goes
 * to the other. Each getter reads a single key and returns a fixed default when the key is absent,
 * except the position getters, whose fallback comes from the caller. Each setter writes one key,
 * or one x/y pair, and calls commit(). The raw editor and store exposed at the end of the class
 * reach only the main file.
 */
package com.appspot.app58us.backkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class FloatingPref {
	public static final String PREF_NAME = "backkey";
	public static final String PREF_NAME_NL = "backkey_nl";

	public static final String KEY_ACTIVE = "active";
	public static final String KEY_HOME_ORDER = "home_order";
	public static final String KEY_BACK_ORDER = "back_order";
	public static final String KEY_RECENTS_ORDER = "recents_order";
	public static final String KEY_NOTIFICATIONS_ORDER = "notifications_order";
	public static final String KEY_VIBRATE = "vibrate";
	public static final String KEY_LOCK_POTISION = "lock_potision";
	public static final String KEY_HOME = "home";
	public static final String KEY_BACK = "back";
	public static final String KEY_NOTIFICATIONS = "notifications";
	public static final String KEY_RECENTS = "recents";
	public static final String KEY_BUTTON_ORIENTATION = "button_orientation";
	public static final String KEY_BUTTON_BACKGROUND = "button_background";
	public static final String KEY_BUTTON_SIZE = "button_size";
	public static final String KEY_BUTTON_ALPHA = "button_alpha";
	public static final String KEY_LANDSCAPE_X = "landscape_x";
	public static final String KEY_LANDSCAPE_Y = "landscape_y";
	public static final String KEY_PORTRAIT_X = "portrait_x";
	public static final String KEY_PORTRAIT_Y = "portrait_y";
	public static final String KEY_TOUCH_COLOR = "touch_color";
	public static final String KEY_BUTTON_MARGIN = "button_margin";
	public static final String KEY_BUTTON_TYPE = "button_type";
	public static final String KEY_BUTTON_COLOR = "button_color";

	public static final String KEY_ICON_WIDTH = "icon_width";
	public static final String KEY_ICON_HEIGHT = "icon_height";
	public static final String KEY_ICON_COLOR = "icon_color";
	public static final String KEY_ICON_CLOSE_TIME = "icon_close_time";

	public static final String KEY_TERMINAL_LANDSCAPE = "terminal_landscape";
	public static final String KEY_TERMINAL_PORTRAIT = "terminal_portrait";

	public static final String KEY_ICON = "icon";

	/**
	 * Main store, holding every key except the four position keys.
	 */
	private SharedPreferences mPref;
	/**
	 * Holds only landscape_x/y and portrait_x/y, which only the point methods below read or write.
	 */
	private SharedPreferences mPrefNl;

	/**
	 * Both files are opened by name in private mode, so separate instances built from the same app
	 * context read and write the same stored values.
	 */
	public FloatingPref(Context context) {
		mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mPrefNl = context.getSharedPreferences(PREF_NAME_NL, Context.MODE_PRIVATE);
	}

	public boolean isActive() {
		return mPref.getBoolean(KEY_ACTIVE, true);
	}

	public void setActive(boolean active) {
		// commit() writes synchronously and returns whether it succeeded; that result is dropped
		// here and in every other setter.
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
	 * Default order is notifications 0, home 1, back 2, recents 3. No setters for these keys
	 * appear in this class, so other values must arrive through edit(), and nothing here checks
	 * that the four orders differ.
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
	 * All four buttons default to enabled.
	 */
	public boolean isHome() {
		return mPref.getBoolean(KEY_HOME, true);
	}

	public boolean isBack() {
		return mPref.getBoolean(KEY_BACK, true);
	}

	public boolean isNotifications() {
		return mPref.getBoolean(KEY_NOTIFICATIONS, true);
	}

	public boolean isRecents() {
		return mPref.getBoolean(KEY_RECENTS, true);
	}

	public boolean isButtonOrientation() {
		return mPref.getBoolean(KEY_BUTTON_ORIENTATION, false);
	}

	public int getButtonSize() {
		return mPref.getInt(KEY_BUTTON_SIZE, 0);
	}

	public int getButtonAlpha() {
		// Defaults to 255, the largest 8-bit value.
		return mPref.getInt(KEY_BUTTON_ALPHA, 255);
	}
	
	public int getButtonMargin() {
		return mPref.getInt(KEY_BUTTON_MARGIN, 0);
	}

	public int getButtonType() {
		return mPref.getInt(KEY_BUTTON_TYPE, 0);
	}
	
	public int getButtonBackground() {
		return mPref.getInt(KEY_BUTTON_BACKGROUND, 0);
	}

	public boolean isTerminalLandscape() {
		return mPref.getBoolean(KEY_TERMINAL_LANDSCAPE, false);
	}

	public boolean isTerminalPortrait() {
		// With nothing stored, portrait reads true and landscape reads false.
		return mPref.getBoolean(KEY_TERMINAL_PORTRAIT, true);
	}

	public void setTerminalLandscape(boolean terminalLandscape) {
		mPref.edit().putBoolean(KEY_TERMINAL_LANDSCAPE, terminalLandscape).commit();
	}

	public void setTerminalPortrait(boolean terminalPortrait) {
		mPref.edit().putBoolean(KEY_TERMINAL_PORTRAIT, terminalPortrait).commit();
	}

	public void setButtonOrientation(boolean buttonOrientation) {
		mPref.edit().putBoolean(KEY_BUTTON_ORIENTATION, buttonOrientation).commit();
	}

	public void setButtonSize(int buttonSize) {
		mPref.edit().putInt(KEY_BUTTON_SIZE, buttonSize).commit();
	}

	public void setButtonAlpha(int buttonAlpha) {
		mPref.edit().putInt(KEY_BUTTON_ALPHA, buttonAlpha).commit();
	}

	public void setButtonMargin(int buttonMargin) {
		mPref.edit().putInt(KEY_BUTTON_MARGIN, buttonMargin).commit();
	}

	public void setButtonType(int buttonType) {
		mPref.edit().putInt(KEY_BUTTON_TYPE, buttonType).commit();
	}
	
	public void setButtonBackground(int buttonBackground) {
		mPref.edit().putInt(KEY_BUTTON_BACKGROUND, buttonBackground).commit();
	}

	/**
	 * x and y are put on one editor and committed together, so a pair is never saved with only one
	 * coordinate changed.
	 */
	public void setLandscapePoint(int x, int y) {
		mPrefNl.edit().putInt(KEY_LANDSCAPE_X, x).putInt(KEY_LANDSCAPE_Y, y).commit();
	}

	public void setPortraitPoint(int x, int y) {
		mPrefNl.edit().putInt(KEY_PORTRAIT_X, x).putInt(KEY_PORTRAIT_Y, y).commit();
	}

	/**
	 * The argument is returned when nothing is stored; for example, getLandscapePointX(100)
	 * returns 100 until setLandscapePoint has been called.
	 */
	public int getLandscapePointX(int x) {
		return mPrefNl.getInt(KEY_LANDSCAPE_X, x);
	}

	public int getLandscapePointY(int y) {
		return mPrefNl.getInt(KEY_LANDSCAPE_Y, y);
	}

	public int getPortraitPointX(int x) {
		return mPrefNl.getInt(KEY_PORTRAIT_X, x);
	}

	public int getPortraitPointY(int y) {
		return mPrefNl.getInt(KEY_PORTRAIT_Y, y);
	}

	public void setTouchColor(int touchColor) {
		mPref.edit().putInt(KEY_TOUCH_COLOR, touchColor).commit();
	}

	public int getTouchColor() {
		// Default is an ARGB int: alpha 0x88 (136 of 255, partly transparent), red 0xFF, green
		// 0xA5, blue 0x00.
		return mPref.getInt(KEY_TOUCH_COLOR, 0x88FFA500);
	}

	public void setButtonColor(int buttonColor) {
		mPref.edit().putInt(KEY_BUTTON_COLOR, buttonColor).commit();
	}

	public int getButtonColor() {
		// Defaults to Color.WHITE, which is opaque white.
		return mPref.getInt(KEY_BUTTON_COLOR, Color.WHITE);
	}

	/**
	 * Returns a fresh editor on the main file only. Nothing is saved until the caller calls
	 * commit() or apply(), and the position keys are not in this file.
	 */
	public SharedPreferences.Editor edit() {
		return mPref.edit();
	}

	/**
	 * Gives direct access to the main file only, for example to read it in bulk or register a
	 * change listener.
	 */
	public SharedPreferences getSharedPreferences() {
		return mPref;
	}

	public boolean isIcon() {
		// Defaults to false, unlike the four button flags, which default to true.
		return mPref.getBoolean(KEY_ICON, false);
	}
	
	public void setIcon(boolean icon) {
		mPref.edit().putBoolean(KEY_ICON, icon).commit();
	}

	public void setIconWidth(int iconWidth) {
		mPref.edit().putInt(KEY_ICON_WIDTH, iconWidth).commit();
	}

	public int getIconWidth() {
		// Defaults to width 25 and, below, height 150.
		return mPref.getInt(KEY_ICON_WIDTH, 25);
	}

	public void setIconHeight(int iconHeight) {
		mPref.edit().putInt(KEY_ICON_HEIGHT, iconHeight).commit();
	}

	public int getIconHeight() {
		return mPref.getInt(KEY_ICON_HEIGHT, 150);
	}

	public void setIconColor(int iconColor) {
		mPref.edit().putInt(KEY_ICON_COLOR, iconColor).commit();
	}

	public int getIconColor() {
		// Default 0xFFFF0000 is ARGB opaque red: alpha 0xFF, red 0xFF, green and blue 0.
		return mPref.getInt(KEY_ICON_COLOR, 0xFFFF0000);
	}

	public void setIconCloseTime(int iconCloseTime) {
		mPref.edit().putInt(KEY_ICON_CLOSE_TIME, iconCloseTime).commit();
	}

	public int getIconCloseTime() {
		// Defaults to 3. Like the other int getters, it returns whatever was stored, with no range
		// check.
		return mPref.getInt(KEY_ICON_CLOSE_TIME, 3);
	}
}
