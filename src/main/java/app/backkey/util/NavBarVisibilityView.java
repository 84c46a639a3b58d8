/*
 * Adds an invisible, zero-width overlay window that only watches whether the system navigation bar
 * is shown, and reports each change to a NavVisibilityListener. The constructor picks a window
 * type for the platform level and installs one callback: an insets listener on R and later, or a
 * system UI visibility listener before that. Both callbacks end in show() or hide(). attach() must
 * run before any callback can arrive, and detach() removes the window again.
 */
package app.backkey.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/** empty {@link View} for detecting navigation bars visibility. */
public class NavBarVisibilityView extends View {
    private final WindowManager.LayoutParams layoutParams;
    private NavVisibilityListener listener;

    private final WindowManager windowManager;

    public NavBarVisibilityView(Context context) {
        super(context);

        // S and later use an application overlay, LOLLIPOP_MR1 up to R an accessibility overlay,
        // and older levels a phone window.
        int windowType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // Zero width by full height, and neither focusable nor touchable, so it never takes input
        // from whatever is on screen below.
        layoutParams = new WindowManager.LayoutParams(0,
                WindowManager.LayoutParams.MATCH_PARENT,
                0, 0,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
                PixelFormat.TRANSLUCENT);

        Context windowContext = context;
        // From S on, a window context for the default display with the same window type backs the
        // WindowManager that adds this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            DisplayManager dispMan = context.getSystemService(DisplayManager.class);
            Display display = dispMan.getDisplay(Display.DEFAULT_DISPLAY);
            windowContext = context.createDisplayContext(display);
            windowContext = windowContext.createWindowContext(windowType,null);
        }
        windowManager = (WindowManager)windowContext.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener((view, windowInsets) -> onApplyInsets(view, windowInsets));
        } else {
            setOnSystemUiVisibilityChangeListener(visibility -> onSystemUiVisibility(visibility));
        }
    }

    private WindowInsets onApplyInsets(View view, WindowInsets windowInsets) {
        // Calls hide when the navigation bar inset is not visible and show otherwise; the insets
        // are returned unconsumed.
        if (!VisibilityHelper.isVisible(windowInsets, WindowInsets.Type.navigationBars())) {
            if (listener != null) {
                listener.hide();
            }
        } else {
            if (listener != null) {
                listener.show();
            }
        }
        return windowInsets;
    }

    private void onSystemUiVisibility(final int visibility) {
        // Tests only the hide-navigation bit; every other flag in the mask is ignored.
        boolean hiddenNavBar = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION & visibility)
                == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (hiddenNavBar) {
            if (listener != null) {
                listener.hide();
            }
        } else {
            if (listener != null) {
                listener.show();
            }
        }
    }

    /**
     * attaches to window manager.
     */
    public void attach() {
        windowManager.addView(this, layoutParams);
    }

    /**
     * Removing a view that is not attached throws, so this pairs with attach(); the controller
     * wraps the call in a try block.
     */
    public void detach() {
        windowManager.removeView(this);
    }

    public void setNavVisibilityListener(final NavVisibilityListener listener) {
        this.listener = listener;
    }
}
