/*
 * Overlays a draggable bar of four buttons on top of other apps and turns taps on them into the
 * accessibility service's global back, home, recents and notifications actions. The constructor
 * inflates one view tree and window parameters; onStart, onStop, onDestroy and
 * onConfigurationChanged then attach, redraw or detach that single window. Each draw rereads the
 * settings from FloatingPref and then adds, moves or removes the window. The object listens both
 * for touches on the buttons and for preference changes, so editing a setting redraws the bar at
 * once. In icon mode the bar collapses to one icon button that expands it, and an optional timer
 * collapses it again.
 */
package com.appspot.app58us.backkey;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingService implements View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Alpha is 0, so an untouched button has a fully transparent background; only the alpha
     * matters here.
     */
    private static final int NOTOUCH_COLOR = Color.argb(0, 0xFF, 0xA5, 0x00);
    private AccessibilityService mService;
    private WindowManager mWindowManager;
    private LinearLayout iconLayout;
    private LinearLayout mLayout;
    private ImageButton iconButton;
    private WindowManager.LayoutParams mParams;
    /**
     * Wall-clock milliseconds of the last ACTION_DOWN; compared with LONGPRESS_TIMEOUT to tell a
     * drag from a tap.
     */
    private long mDownTime = -1;
    /**
     * mOffsetX and mOffsetY hold the last accepted raw pointer position; mCurrentX and mCurrentY
     * hold the window position copied into mParams.
     */
    private int mOffsetX;
    private int mOffsetY;
    private int mCurrentX;
    private int mCurrentY;
    private View mLayoutView = null;
    /**
     * True only while mLayoutView is attached to the window manager; it guards updateViewLayout
     * and removeView, which need an attached view, and addView, which must not run twice.
     */
    private boolean mLayoutViewFlag = false;
    /**
     * Whether icon mode is in force; the bar may still be shown expanded after a tap on the icon.
     */
    private boolean mIsIcon = false;
    private ImageView mNotificationsImage;
    private ImageView mHomeImage;
    private ImageView mBackImage;
    private ImageView mRecentsImage;
    /**
     * These slots receive their views in initFloatingButton, and drawFloatingButton then points
     * the four role fields above at them on every draw.
     */
    private ImageView mImageView0 = mNotificationsImage;
    private ImageView mImageView1 = mHomeImage;
    private ImageView mImageView2 = mBackImage;
    private ImageView mImageView3 = mRecentsImage;
    private FloatingPref mPref;
    private boolean mVibrate = false;
    private boolean mLockPotision = false;
    private int mButtonWidth = -1;
    private int mButtonHeight = -1;
    /**
     * Reread on each ACTION_DOWN, so the current system value applies to every touch.
     */
    private int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private int mTouchColor = Color.argb(0x88, 0xFF, 0xA5, 0x00);
    private int mOrientation;
    /**
     * Created on the thread that constructs this object, so anything posted to it runs on that
     * thread's looper.
     */
    private Handler mHandle = new Handler();
    private Timer mTimer = null;
    /**
     * Delay in milliseconds before an expanded bar collapses back to the icon; 0 or less disables
     * the timer.
     */
    private int mIconCloseTime = 0;

    /**
     * Runs on the Timer's background thread, so it posts hideButton to mHandle instead of changing
     * visibility directly.
     */
    class HideButtonTimer extends TimerTask {
        public void run() {
            mHandle.post(new Runnable() {
                public void run() {
                    hideButton();
                }
            });
        }
    }

    /**
     * Inflates and wires the views before reading preferences, then picks the starting mode;
     * nothing is shown until onStart adds the window.
     */
    public FloatingService(AccessibilityService accessibilityService) {
        mService = accessibilityService;
        mWindowManager = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
        initFloatingButton();
        mPref = new FloatingPref(mService);
        mPref.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Initial visibility and mIsIcon are set together, so drawFloatingButton's later
        // comparison with isIcon flips the mode only on a real change.
        if (mPref.isIcon()) {
            iconLayout.setVisibility(android.view.View.VISIBLE);
            mLayout.setVisibility(android.view.View.GONE);
            mIsIcon = true;
        } else {
            iconLayout.setVisibility(android.view.View.GONE);
            mLayout.setVisibility(android.view.View.VISIBLE);
            mIsIcon = false;
        }
        mTouchColor = mPref.getTouchColor();
    }

    private boolean started = false;

    /**
     * The guard stops repeated starts from redrawing; a draw may still attach nothing if the
     * button is inactive or hidden in the current orientation.
     */
    public void onStart() {
        if (started) return;
        started = true;
        drawFloatingButton();
    }

    /**
     * Removes the window if it is attached and marks the service stopped; the listener stays
     * registered, so turning "active" back on can restart it.
     */
    public void onStop() {
        if (mLayoutViewFlag) {
            mWindowManager.removeView(mLayoutView);
            mLayoutViewFlag = false;
        }
        started = false;
    }

    /**
     * Detaches first, then unregisters the preference listener, after which setting changes no
     * longer reach this object.
     */
    public void onDestroy() {
        onStop();
        mPref.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Handles every button and the icon. Raw screen coordinates are used so the drag math does not
     * shift when the window itself moves.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int eventX = (int) event.getRawX();
        int eventY = (int) event.getRawY();

        if (MotionEvent.ACTION_MOVE == action) {
            // Dragging starts only once the pointer has been down longer than the long-press
            // timeout and the position is not locked. Earlier moves are ignored and do not update
            // the offsets, so the first accepted move jumps by the whole distance since
            // ACTION_DOWN.
            if (mDownTime + LONGPRESS_TIMEOUT < System.currentTimeMillis() && !mLockPotision) {
                // Worked example: previous pointer x 100 and current 130 give x = -30, so
                // mCurrentX grows from 200 to 230 and the window follows the finger.
                int x = mOffsetX - eventX;
                int y = mOffsetY - eventY;
                mCurrentX -= x;
                mCurrentY -= y;
                mParams.x = mCurrentX;
                mParams.y = mCurrentY;
                mParams.gravity = Gravity.NO_GRAVITY;
                if (mLayoutViewFlag) {
                    mWindowManager.updateViewLayout(mLayoutView, mParams);
                }
                // Stores the new pointer position so the next move applies only the incremental
                // change.
                mOffsetX = eventX;
                mOffsetY = eventY;
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Records the start time and reference point for both the drag and the tap or
            // long-press decision; only the touched button is highlighted.
            LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
            mDownTime = System.currentTimeMillis();
            mOffsetX = eventX;
            mOffsetY = eventY;
            if (v == mBackImage) {
                mBackImage.setBackgroundColor(mTouchColor);
            } else if (v == mNotificationsImage) {
                mNotificationsImage.setBackgroundColor(mTouchColor);
            } else if (v == mHomeImage) {
                mHomeImage.setBackgroundColor(mTouchColor);
            } else if (v == mRecentsImage) {
                mRecentsImage.setBackgroundColor(mTouchColor);
            }
        } else if (MotionEvent.ACTION_UP == action) {
            mNotificationsImage.setBackgroundColor(NOTOUCH_COLOR);
            mBackImage.setBackgroundColor(NOTOUCH_COLOR);
            mHomeImage.setBackgroundColor(NOTOUCH_COLOR);
            mRecentsImage.setBackgroundColor(NOTOUCH_COLOR);
            // A release after the timeout, with the position unlocked, ends a drag and stores the
            // point for the current orientation only; other orientation values save nothing. With
            // the lock on, even a long press falls through to the tap branch.
            if (System.currentTimeMillis() >= mDownTime + LONGPRESS_TIMEOUT && !mLockPotision) {
                if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
                    mPref.setLandscapePoint(mCurrentX, mCurrentY);
                } else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
                    mPref.setPortraitPoint(mCurrentX, mCurrentY);
                }
            } else {
                // A 50 millisecond buzz confirms the tap before the action runs.
                if (mVibrate) {
                    Vibrator vibrator = (Vibrator) mService
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                }
                // Each action button runs its global action, then collapses to the icon if icon
                // mode is on.
                if (v == mBackImage) {
                    mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    hideButton();
                } else if (v == mNotificationsImage) {
                    mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                    hideButton();
                } else if (v == mHomeImage) {
                    mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    hideButton();
                } else if (v == mRecentsImage) {
                    mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    hideButton();
                } else if (v == iconButton) {
                    iconLayout.setVisibility(android.view.View.GONE);
                    mLayout.setVisibility(android.view.View.VISIBLE);
                    if (mIconCloseTime > 0) {
                        mTimer = new Timer();
                        mTimer.schedule(new HideButtonTimer(), mIconCloseTime);
                    }
                }
            }
        } else {
            // Any other action, such as a cancel, clears every highlight so none stays lit.
            mNotificationsImage.setBackgroundColor(NOTOUCH_COLOR);
            mBackImage.setBackgroundColor(NOTOUCH_COLOR);
            mHomeImage.setBackgroundColor(NOTOUCH_COLOR);
            mRecentsImage.setBackgroundColor(NOTOUCH_COLOR);
        }
        // Consuming every event keeps the views' own click handling from running.
        return true;
    }

    /**
     * Collapses to the icon and cancels any pending close timer; outside icon mode it does
     * nothing.
     */
    private void hideButton() {
        if (mIsIcon) {
            iconLayout.setVisibility(android.view.View.VISIBLE);
            mLayout.setVisibility(android.view.View.GONE);
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

    }

    /**
     * While started, a change to any key redraws everything; if the change turned "active" off,
     * drawFloatingButton calls onStop, which clears started.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // While stopped, only "active" turning on starts the button again.
        if (started) {
            drawFloatingButton();
        } else if (FloatingPref.KEY_ACTIVE.equals(key)) {
            onStart();
        }
    }

    /**
     * Redraws so the window picks up the position stored for the new orientation and whether that
     * orientation shows the button.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (started) {
            drawFloatingButton();
        }
    }

    /**
     * Inflates the views once; all later draws reuse them and mParams. The size of the default
     * back bitmap is the base to which the button-size setting is added.
     */
    private void initFloatingButton() {
        LayoutInflater layoutInflater = LayoutInflater.from(mService);
        mLayoutView = layoutInflater.inflate(R.layout.floating, null);
        iconLayout = (LinearLayout) mLayoutView.findViewById(R.id.icon_layout);
        mLayout = (LinearLayout) mLayoutView.findViewById(R.id.button_layout);
        iconButton = (ImageButton) mLayoutView.findViewById(R.id.icon_button);
        iconButton.setOnTouchListener(this);
        mImageView0 = (ImageView) mLayoutView.findViewById(R.id.notifications);
        mImageView0.setOnTouchListener(this);
        mImageView1 = (ImageView) mLayoutView.findViewById(R.id.home);
        mImageView1.setOnTouchListener(this);
        mImageView2 = (ImageView) mLayoutView.findViewById(R.id.back);
        mImageView2.setOnTouchListener(this);
        mImageView3 = (ImageView) mLayoutView.findViewById(R.id.recents);
        mImageView3.setOnTouchListener(this);

        // Window parameters shared by addView and updateViewLayout; x and y are overwritten on
        // each draw and drag.
        mParams = new WindowManager.LayoutParams();
        mParams.gravity = Gravity.NO_GRAVITY;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // An overlay window type. It is not focusable, so key input stays with the app beneath,
        // and not touch modal, so touches outside the bar reach other windows.
        mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mParams.format = PixelFormat.TRANSLUCENT;
        Bitmap bm = BitmapFactory.decodeResource(mService.getResources(),
                R.drawable.ic_floating_back);
        mButtonWidth = bm.getWidth();
        mButtonHeight = bm.getHeight();
    }

    /**
     * Rebuilds the whole bar from FloatingPref, then attaches, moves or removes the window; when
     * the button is inactive it stops instead.
     */
    private void drawFloatingButton() {
        if (mPref.isActive()) {
            mVibrate = mPref.isVibrate();
            mLockPotision = mPref.isLockPotision();
            mTouchColor = mPref.getTouchColor();
            boolean hasVisibleButton = false;
            // Order values 0 to 2 pick that slot, and any other value picks the last slot. Worked
            // example: notifications order 2 puts the notifications role on the third slot, the
            // view with id back. If two roles get the same order they share one view, and the
            // later role's settings overwrite the earlier ones.
            switch (mPref.getNotificationsOrder()) {
                case 0:
                    mNotificationsImage = mImageView0;
                    break;
                case 1:
                    mNotificationsImage = mImageView1;
                    break;
                case 2:
                    mNotificationsImage = mImageView2;
                    break;
                default:
                    mNotificationsImage = mImageView3;
                    break;
            }
            switch (mPref.getHomeOrder()) {
                case 0:
                    mHomeImage = mImageView0;
                    break;
                case 1:
                    mHomeImage = mImageView1;
                    break;
                case 2:
                    mHomeImage = mImageView2;
                    break;
                default:
                    mHomeImage = mImageView3;
                    break;
            }
            switch (mPref.getBackOrder()) {
                case 0:
                    mBackImage = mImageView0;
                    break;
                case 1:
                    mBackImage = mImageView1;
                    break;
                case 2:
                    mBackImage = mImageView2;
                    break;
                default:
                    mBackImage = mImageView3;
                    break;
            }
            switch (mPref.getRecentsOrder()) {
                case 0:
                    mRecentsImage = mImageView0;
                    break;
                case 1:
                    mRecentsImage = mImageView1;
                    break;
                case 2:
                    mRecentsImage = mImageView2;
                    break;
                default:
                    mRecentsImage = mImageView3;
                    break;
            }

            // Types 1 to 3 pick other icon sets, with type 3 differing from 2 only in the home
            // icon; any other value uses the default set.
            switch (mPref.getButtonType()) {
                case 1:
                    mNotificationsImage.setImageResource(R.drawable.ic_floating_notification_4);
                    mHomeImage.setImageResource(R.drawable.ic_floating_home_4);
                    mBackImage.setImageResource(R.drawable.ic_floating_back_4);
                    mRecentsImage.setImageResource(R.drawable.ic_floating_recent_4);
                    break;
                case 2:
                    mNotificationsImage.setImageResource(R.drawable.ic_floating_notification_l);
                    mHomeImage.setImageResource(R.drawable.ic_floating_home_l);
                    mBackImage.setImageResource(R.drawable.ic_floating_back_l);
                    mRecentsImage.setImageResource(R.drawable.ic_floating_recent_l);
                    break;
                case 3:
                    mNotificationsImage.setImageResource(R.drawable.ic_floating_notification_l);
                    mHomeImage.setImageResource(R.drawable.ic_floating_home_l2);
                    mBackImage.setImageResource(R.drawable.ic_floating_back_l);
                    mRecentsImage.setImageResource(R.drawable.ic_floating_recent_l);
                    break;
                default:
                    mNotificationsImage.setImageResource(R.drawable.ic_floating_notification);
                    mHomeImage.setImageResource(R.drawable.ic_floating_home);
                    mBackImage.setImageResource(R.drawable.ic_floating_back);
                    mRecentsImage.setImageResource(R.drawable.ic_floating_recent);
                    break;
            }

            // hasVisibleButton records whether at least one button is shown. If none are, the whole floating view
            // is hidden below instead of leaving an empty bar.
            if (mPref.isNotifications()) {
                mNotificationsImage.setVisibility(ImageView.VISIBLE);
                hasVisibleButton = true;
            } else {
                mNotificationsImage.setVisibility(ImageView.GONE);
            }
            if (mPref.isHome()) {
                mHomeImage.setVisibility(ImageView.VISIBLE);
                hasVisibleButton = true;
            } else {
                mHomeImage.setVisibility(ImageView.GONE);
            }
            if (mPref.isBack()) {
                mBackImage.setVisibility(ImageView.VISIBLE);
                hasVisibleButton = true;
            } else {
                mBackImage.setVisibility(ImageView.GONE);
            }
            if (mPref.isRecents()) {
                mRecentsImage.setVisibility(ImageView.VISIBLE);
                hasVisibleButton = true;
            } else {
                mRecentsImage.setVisibility(ImageView.GONE);
            }

            // True lays the buttons out in a row, false in a column.
            if (mPref.isButtonOrientation()) {
                mLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                mLayout.setOrientation(LinearLayout.VERTICAL);
            }
            mLayout.setBackgroundColor(mPref.getButtonBackground());

            // The size setting is added to the bitmap size; for example, a 96 by 96 base with size
            // 20 gives 116 by 116.
            int size = mPref.getButtonSize();
            android.view.ViewGroup.LayoutParams imageParams = mNotificationsImage.getLayoutParams();
            imageParams.height = mButtonHeight + size;
            imageParams.width = mButtonWidth + size;
            mNotificationsImage.setLayoutParams(imageParams);
            imageParams = mBackImage.getLayoutParams();
            imageParams.height = mButtonHeight + size;
            imageParams.width = mButtonWidth + size;
            mBackImage.setLayoutParams(imageParams);
            imageParams = mHomeImage.getLayoutParams();
            imageParams.height = mButtonHeight + size;
            imageParams.width = mButtonWidth + size;
            mHomeImage.setLayoutParams(imageParams);
            imageParams = mRecentsImage.getLayoutParams();
            imageParams.height = mButtonHeight + size;
            imageParams.width = mButtonWidth + size;
            mRecentsImage.setLayoutParams(imageParams);

            android.view.ViewGroup.LayoutParams iconParams = iconButton.getLayoutParams();
            iconParams.height = mPref.getIconHeight();
            iconParams.width = mPref.getIconWidth();
            iconButton.setLayoutParams(iconParams);
            iconButton.setBackgroundColor(mPref.getIconColor());

            // The setting is in seconds and is converted to the milliseconds that Timer.schedule
            // expects.
            mIconCloseTime = mPref.getIconCloseTime() * 1000;
            // Only a real mode change resets visibility, so a redraw caused by another setting
            // leaves an expanded bar expanded; leaving icon mode also cancels any pending
            // collapse.
            if (mPref.isIcon() != mIsIcon) {
                mIsIcon = mPref.isIcon();
                if (mIsIcon) {
                    iconLayout.setVisibility(android.view.View.VISIBLE);
                    mLayout.setVisibility(android.view.View.GONE);
                } else {
                    iconLayout.setVisibility(android.view.View.GONE);
                    mLayout.setVisibility(android.view.View.VISIBLE);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
            }

            // Image alpha runs from 0 (invisible) to 255 (opaque) and affects the icons but not
            // the bar background.
            int alpha = mPref.getButtonAlpha();
            mNotificationsImage.setImageAlpha(alpha);
            mBackImage.setImageAlpha(alpha);
            mHomeImage.setImageAlpha(alpha);
            mRecentsImage.setImageAlpha(alpha);

            // MULTIPLY tints each pixel by the color, so white icon pixels take the full color and
            // black pixels stay black.
            int color = mPref.getButtonColor();
            mNotificationsImage.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.MULTIPLY);
            mBackImage
                    .setColorFilter(color,
                            android.graphics.PorterDuff.Mode.MULTIPLY);
            mHomeImage.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.MULTIPLY);
            mRecentsImage.setColorFilter(color,
                    android.graphics.PorterDuff.Mode.MULTIPLY);

            // Applied to all four role views, including hidden ones, so a button that is shown
            // later already has the margin.
            int buttonMargin = mPref.getButtonMargin();
            setMargin(mNotificationsImage, buttonMargin);
            setMargin(mBackImage, buttonMargin);
            setMargin(mHomeImage, buttonMargin);
            setMargin(mRecentsImage, buttonMargin);

            if (hasVisibleButton) {
                mLayoutView.setVisibility(LinearLayout.VISIBLE);
            } else {
                mLayoutView.setVisibility(LinearLayout.GONE);
            }

            // Whether the button is shown in each orientation; when the current orientation's flag
            // is off, an attached window is removed.
            boolean terminalLandscape = mPref.isTerminalLandscape();
            boolean terminalPortrait = mPref.isTerminalPortrait();

            Point p = new Point();
            mWindowManager.getDefaultDisplay().getSize(p);

            // Read from the configuration at draw time; onTouch uses this stored value to decide
            // which position to save.
            mOrientation = mService.getResources().getConfiguration().orientation;
            // Any exception from adding, updating or removing the window is logged and the window
            // is left as it was.
            // mLayoutViewFlag only changes after the call succeeds, so it keeps matching whether
            // the view is attached.
            try {
                if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
                    if (terminalLandscape) {
                        // Half the display width, for example 540 on a 1080-pixel-wide display,
                        // and 0 are passed to FloatingPref when asking for the saved landscape
                        // position; portrait below does the same.
                        mCurrentX = mPref.getLandscapePointX(p.x / 2);
                        mCurrentY = mPref.getLandscapePointY(0);
                        mParams.x = mCurrentX;
                        mParams.y = mCurrentY;
                        if (mLayoutViewFlag) {
                            mWindowManager.updateViewLayout(mLayoutView, mParams);
                        } else {
                            mWindowManager.addView(mLayoutView, mParams);
                            mLayoutViewFlag = true;
                        }
                    } else if (mLayoutViewFlag) {
                        mWindowManager.removeView(mLayoutView);
                        mLayoutViewFlag = false;
                    }
                } else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
                    if (terminalPortrait) {
                        mCurrentX = mPref.getPortraitPointX(p.x / 2);
                        mCurrentY = mPref.getPortraitPointY(0);
                        mParams.x = mCurrentX;
                        mParams.y = mCurrentY;
                        if (mLayoutViewFlag) {
                            mWindowManager.updateViewLayout(mLayoutView, mParams);
                        } else {
                            mWindowManager.addView(mLayoutView, mParams);
                            mLayoutViewFlag = true;
                        }
                    } else if (mLayoutViewFlag) {
                        mWindowManager.removeView(mLayoutView);
                        mLayoutViewFlag = false;
                    }
                }
            } catch (Exception e) {
                Log.e("FloatingService", "drawFloatingButton failed", e);
            }
        } else {
            // Inactive: the window is detached and started is cleared, so only turning "active" on
            // restarts it.
            onStop();
        }
    }

    /**
     * Sets the same margin on all four sides, so neighbouring buttons end up twice the margin
     * apart; for example, 8 gives a 16-pixel gap. The cast needs the view's layout params to be
     * margin params.
     */
    private void setMargin(ImageView imageButton, int size) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageButton.getLayoutParams();
        params.leftMargin = size;
        params.rightMargin = size;
        params.topMargin = size;
        params.bottomMargin = size;
        imageButton.setLayoutParams(params);
    }

}
