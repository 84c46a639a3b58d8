/*
 * Reports whether the window insets of the given type mask are visible.
 */
package app.backkey.util;

import android.view.WindowInsets;

public final class VisibilityHelper {

    public static boolean isVisible(WindowInsets insets, int typeMask) {
        return insets.isVisible(typeMask);
    }
}
