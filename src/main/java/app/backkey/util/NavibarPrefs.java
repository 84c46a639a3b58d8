/*
 * Wraps two private SharedPreferences files: navibar holds the bar's settings and navibar_nl holds
 * positions saved after dragging. Each setter writes its key or keys and commits synchronously,
 * and each getter supplies a default when its key is absent. The controller reads these values on
 * every layout pass and listens for changes only on the main file, which getPrefs() exposes.
 */
package app.backkey.util;

import android.content.Context;
import android.content.SharedPreferences;

public class NavibarPrefs {

	private SharedPreferences prefs;
	/**
	 * The positions file is kept apart, so saving a dragged position does not notify the main
	 * file's listeners.
	 */
	private SharedPreferences nlPrefs;
	
	public void setActive(boolean active) {
		// commit() writes synchronously and returns only after the value is stored.
		prefs.edit().putBoolean("active", active).commit();
	}
	
	public void setAppWidgetId(int appWidgetId) {
		prefs.edit().putInt("appWidgetId", appWidgetId).commit();
	}
	
	public void setButtonBackground(int color) {
		prefs.edit().putInt("button_background", color).commit();
	}
	
	public void setButtonColor(int color) {
		prefs.edit().putInt("button_color", color).commit();	
	}
	
	public void setButtonMarginLandscape(int margin) {
		prefs.edit().putInt("button_margin_landscape2", margin).commit();
	}
	
	public void setButtonMarginPortrait(int margin) {
		prefs.edit().putInt("button_margin_portrait2", margin).commit();
	}
	
	public void setButtonPosition(int pos) {
		prefs.edit().putInt("button_position", pos).commit();
	}
	
	public void setButtonSize(int size) {
		prefs.edit().putInt("button_size", size).commit();
	}
	
	public void setButtonType(int type) {
		prefs.edit().putInt("button_type", type).commit();	
	}
	
	/**
	 * Stores x and y together in one commit.
	 */
	public void setLandscapePosition(int x, int y) {
		nlPrefs.edit().putInt("landscape_x", x).putInt("landscape_y", y).commit();		
	}
	
	public void setLockPosition(boolean locked) {
		// The key is spelled as written here and in isLockPosition(); both must match for a stored
		// value to be found.
		prefs.edit().putBoolean("lock_potision", locked).commit();
	}
	
	public void setPortraitPosition(int x, int y) {
		nlPrefs.edit().putInt("portrait_x", x).putInt("portrait_y", y).commit();
	}
	
	public void setTerminalLandscape(boolean terminal) {
		prefs.edit().putBoolean("terminal_landscape", terminal).commit();
	}
	
	public void setTerminalPortrait(boolean terminal) {
		prefs.edit().putBoolean("terminal_portrait", terminal).commit();
	}
	
	public void setTouchColor(int color) {
		prefs.edit().putInt("touch_color", color).commit();		
	}
	
	public void setVibrate(boolean vibrate) {
		prefs.edit().putBoolean("vibrate", vibrate).commit();
	}
	
	public NavibarPrefs(Context context) {		
		prefs = context.getSharedPreferences("navibar", Context.MODE_PRIVATE);
		nlPrefs = context.getSharedPreferences("navibar_nl", Context.MODE_PRIVATE);
	}
	
	/**
	 * Removes the widget id and all four widget position keys, across both files.
	 */
	public void clearWidgetState() {
		prefs.edit().remove("appWidgetId").commit();
		nlPrefs.edit().remove("widget_landscape_x").remove("widget_landscape_y").remove("widget_portrait_x").remove("widget_portrait_y").commit();
	}
	
	/**
	 * Returns an editor on the main file only; the caller must commit or apply it.
	 */
	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}
	
	/**
	 * Order defaults run from 0 to 3 across the roles, so each role keeps its own view.
	 */
	public int getBackOrder() {
		return prefs.getInt("back_order", 2);
	}
	
	public int getButtonBackground() {
		return prefs.getInt("button_background", 0x79000000);
	}
	
	public int getButtonColor() {
		return prefs.getInt("button_color", 0xffffffff);	
	}
	
	public int getButtonMarginLandscape() {
		// The default 30 cancels the controller's subtraction of 30, giving zero margin.
		return prefs.getInt("button_margin_landscape2", 30);
	}
	
	public int getButtonMarginPortrait() {
		return prefs.getInt("button_margin_portrait2", 30);
	}
	
	public int getButtonPosition() {
		// The default 126 is the baseline the controller subtracts, so it means no offset.
		return prefs.getInt("button_position", 126);
	}
	
	public int getButtonSize() {
		// Percent scale, where the default 70 gives 0.7.
		return prefs.getInt("button_size", 70);
	}
	
	public int getButtonType() {
		return prefs.getInt("button_type", 0);
	}
	
	public int getHomeOrder() {
		return prefs.getInt("home_order", 1);
	}
	
	public int getLandscapeY(int def) {
		// The caller passes the fallback, which is a quarter of the screen height.
		return nlPrefs.getInt("landscape_y", def);
	}
	
	public int getNotificationsOrder() {
		return prefs.getInt("notifications_order", 0);
	}
	
	public int getPortraitX(int def) {
		return nlPrefs.getInt("portrait_x", def);
	}
	
	public int getRecentsOrder() {
		return prefs.getInt("recents_order", 3);
	}
	
	public SharedPreferences getPrefs() {
		return prefs;
	}
	
	public int getTouchColor() {
		return prefs.getInt("touch_color", 0x88ffa500);		
	}
	
	public boolean isActive() {
		return prefs.getBoolean("active", false);		
	}
	
	public boolean isBack() {
		return prefs.getBoolean("back", true);
	}
	
	public boolean isHome() {
		return prefs.getBoolean("home", true);
	}
	
	public boolean isLockPosition() {
		return prefs.getBoolean("lock_potision", false);
	}
	
	public boolean isNotifications() {
		// Notifications and recents default off, while back and home default on.
		return prefs.getBoolean("notifications", false);
	}
	
	public boolean isRecents() {
		return prefs.getBoolean("recents", false);
	}
	
	public boolean isTerminalLandscape() {
		return prefs.getBoolean("terminal_landscape", false);
	}
	
	public boolean isTerminalPortrait() {
		// Portrait defaults on and landscape off, so without stored settings the bar shows only in
		// portrait.
		return prefs.getBoolean("terminal_portrait", true);
	}
	
	public boolean isVibrate() {
		return prefs.getBoolean("vibrate", false);
	}
	
}
