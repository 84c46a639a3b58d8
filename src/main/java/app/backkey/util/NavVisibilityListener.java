/*
 * Callback pair that receives system navigation bar shown and hidden changes.
 */
package app.backkey.util;

public interface NavVisibilityListener {
	void show();
	void hide();
}
