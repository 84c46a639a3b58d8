/*
 * Returns window insets of the given types, counting them even while those bars are hidden.
 */
package app.backkey.util;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class InsetsHelper {

    public static Insets getInsets(WindowInsets windowInsets, int typeMask) {
        return windowInsets.getInsetsIgnoringVisibility(typeMask);
    }
}
