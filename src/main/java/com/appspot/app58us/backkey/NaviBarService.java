/*
 * Draws a floating bar of notifications, home, back and recents buttons over other apps for an
 * accessibility service, plus an optional hosted app widget in its own overlay window. Everything
 * is driven by NaviBarPref: the constructor registers for preference changes, onStart builds and
 * draws both windows, and later preference or configuration changes redraw them, while onStop
 * removes the windows and onDestroy also stops the widget host and unregisters. initNaviBar must
 * run before drawNaviBar, and drawNaviBar before drawWidget, because drawWidget reads the
 * orientation drawNaviBar stores. A tap fires a global action; holding past the long-press timeout
 * turns movement into a drag along the screen edge, and the new position is saved on release.
 */
package com.appspot.app58us.backkey;

import android.accessibilityservice.AccessibilityService;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Service class.
 */
public class NaviBarService
		implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener {

	/**
	 * Supplies the context, system services and performGlobalAction used when a button is tapped.
	 */
	private AccessibilityService mService = null;

	private WindowManager mWindowManager;
	/**
	 * Window params shared by the dummy window and the bar; x and y change during drawing and
	 * dragging and reach the bar only through updateViewLayout.
	 */
	private WindowManager.LayoutParams mParams;
	private NaviBarPref mPref = null;

	/**
	 * True only after onStart ran with the "active" preference on; it decides whether preference
	 * and configuration changes redraw or may restart.
	 */
	private boolean mStarted = false;
	/**
	 * Set by the dummy view's system UI listener and consulted by both draw methods, so a redraw
	 * does not show windows while navigation is hidden.
	 */
	private boolean mNavibarHide = false;
	/**
	 * Time of the last ACTION_DOWN on a button, -1 before any touch; moves count as a drag only
	 * once this plus LONGPRESS_TIMEOUT has passed.
	 */
	private long mDownTime = -1;

	/**
	 * Added to the window manager only to receive system UI visibility callbacks.
	 */
	private View mDummyLayoutView = null;
	private View mLayoutView = null;
	/**
	 * Whether mLayoutView is attached to the window manager; every add, update and remove checks
	 * it so each call matches the view's current state.
	 */
	private boolean mLayoutViewFlag = false;
	/**
	 * Role references that drawNaviBar points at one of the four slot views according to the order
	 * preferences; touch handling compares the touched view against them.
	 */
	private ImageView mNotificationsImage;
	private ImageView mBackImage;
	private ImageView mHomeImage;
	private ImageView mRecentsImage;
	/**
	 * The four slot views in layout order; the initializers copy role fields that are still null,
	 * so these hold null until initNaviBar looks them up.
	 */
	private ImageView mImageView0 = mNotificationsImage;
	private ImageView mImageView1 = mHomeImage;
	private ImageView mImageView2 = mBackImage;
	private ImageView mImageView3 = mRecentsImage;
	private static final int INVALID_ID = -1;
	/**
	 * Alpha 0 makes the background fully transparent; mTouchColor starts as a half-transparent
	 * highlight and is replaced from the preferences.
	 */
	private static final int NOTOUCH_COLOR = Color.argb(0, 255, 165, 0);
	private boolean mVibrate = false;
	private boolean mLockPotision = false;
	private int mTouchColor = Color.argb(136, 255, 165, 0);
	/**
	 * Refreshed on every ACTION_DOWN and shared by the bar and widget touch handlers.
	 */
	private int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
	/**
	 * mOffset holds the previous raw touch point of a drag, mCurrent the window position being
	 * dragged.
	 */
	private int mOffsetX, mOffsetY;
	private int mCurrentX, mCurrentY;
	/**
	 * Captured in drawNaviBar; touch handlers and drawWidget use it to pick the drag axis and the
	 * preference key a position is saved under.
	 */
	private int mOrientation;

	/**
	 * Id of the widget currently hosted, INVALID_ID when none; initWidget compares it with the
	 * preference to decide whether to rebuild.
	 */
	private int mAppWidgetId = INVALID_ID;
	private AppWidgetHost mAppWidgetHost = null;
	private AppWidgetHostView mAppWidgetHostView = null;
	private WindowManager.LayoutParams mWidgetParams;
	/**
	 * Whether mAppWidgetHostView is attached to the window manager, kept like mLayoutViewFlag.
	 */
	private boolean mWidgetLayoutViewFlag = false;
	/**
	 * Widget counterparts of mDownTime and the drag coordinates, used by the widget's touch
	 * handlers.
	 */
	private long mWidgetDownTime = -1;
	private int mWidgetOffsetX, mWidgetOffsetY;
	private int mWidgetCurrentX, mWidgetCurrentY;

	/**
	 * Constructor.
	 * 
	 * @param service
	 */
	public NaviBarService(AccessibilityService service) {
		mService = service;
		mWindowManager = (WindowManager) mService
				.getSystemService(Context.WINDOW_SERVICE);
		mPref = new NaviBarPref(mService);
		// Registered here and unregistered in onDestroy; while registered, every preference write,
		// including positions saved after a drag, calls onSharedPreferenceChanged.
		mPref.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		mTouchColor = mPref.getTouchColor();
	}

	/**
	 * Service is started.
	 */
	public void onStart() {
		// The guard keeps a repeated onStart from inflating the bar again and adding a second
		// dummy window.
		if (!mStarted) {
			// main bar
			initNaviBar();
			// Uses the slot views initNaviBar just created and stores the orientation drawWidget
			// reads next.
			drawNaviBar();
			// app widget host
			initWidget();
			// drawWidget only lays out a host view that initWidget created; with no widget chosen
			// it does nothing.
			drawWidget();
			// drawNaviBar tears everything down again when the preference is inactive; the flag
			// then stays false, so turning "active" on later runs onStart again.
			mStarted = mPref.isActive();
		}
	}

	/**
	 * Service is stopped.
	 */
	public void onStop() {
		// The main view is dropped here, so initNaviBar inflates a fresh one on the next start.
		if (mLayoutViewFlag) {
			// remove view that is added to window manager
			mWindowManager.removeView(mLayoutView);
			mLayoutView = null;
			mLayoutViewFlag = false;
		}
		if (mWidgetLayoutViewFlag) {
			// remove app widget view that is added to window manager
			mWindowManager.removeView(mAppWidgetHostView);
			// The host view, host and widget id are kept, so a later drawWidget can add the same
			// view back without rebuilding the host.
			mWidgetLayoutViewFlag = false;
		}
		// initNaviBar adds a new dummy window on the next start, so the old one must go.
		if (mDummyLayoutView != null) {
			mWindowManager.removeView(mDummyLayoutView);
			mDummyLayoutView = null;
		}
		mStarted = false;
	}

	/**
	 * Service is destroyed.
	 */
	public void onDestroy() {
		// Windows are removed before the host stops listening, then the preference listener is
		// unregistered so no redraw follows destruction.
		onStop();
		if (mAppWidgetHost != null) {
			mAppWidgetHost.stopListening();
		}
		mPref.getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// While started, any key redraws both windows, and initWidget picks up a changed widget
		// id; while stopped, only "active" turning on restarts.
		if (mStarted) {
			// re-drawing
			drawNaviBar();
			initWidget();
			drawWidget();
		} else {
			if ("active".equals(key)) {
				if (mPref.isActive()) {
					onStart();
				}
			}
		}
	}

	/**
	 * Configuration is changed.
	 * 
	 * @param newConfig
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// Redraw recomputes sizes and orientation for the new configuration; the existing widget
		// host is reused, so initWidget is not called.
		if (mStarted) {
			// re-drawing
			drawNaviBar();
			drawWidget();
		}
	}

	/**
	 * Initialize at start time.
	 */
	private void initNaviBar() {
		// navi bar
		mLayoutView = LayoutInflater.from(mService).inflate(
				R.layout.navibar, null);
		// All four slot views share this object as touch listener, so onTouch tells them apart by
		// identity.
		mImageView0 = (ImageView) mLayoutView.findViewById(R.id.nb_notifications);
		mImageView0.setOnTouchListener(this);
		mImageView1 = (ImageView) mLayoutView.findViewById(R.id.nb_home);
		mImageView1.setOnTouchListener(this);
		mImageView2 = (ImageView) mLayoutView.findViewById(R.id.nb_back);
		mImageView2.setOnTouchListener(this);
		mImageView3 = (ImageView) mLayoutView.findViewById(R.id.nb_recent);
		mImageView3.setOnTouchListener(this);

		// System-error overlay, not focusable so key input goes to the app below, watching outside
		// touches and allowed to lay out anywhere on the screen, including over system bars.
		mParams = new WindowManager.LayoutParams();
		mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		mParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mParams.format = PixelFormat.TRANSLUCENT;

		// dummy view used to observe system UI visibility changes
		mDummyLayoutView = LayoutInflater.from(mService).inflate(
				R.layout.dummy, null);
		// Must be attached before it can receive system UI visibility changes.
		mWindowManager.addView(mDummyLayoutView, mParams);
		mDummyLayoutView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// When the hide-navigation bit is set, both windows are hidden and the
						// flag remembered; otherwise both are shown again.
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
							mNavibarHide = true;
							if (mLayoutView != null) {
								mLayoutView.setVisibility(View.GONE);
							}
							if (mAppWidgetHostView != null) {
								mAppWidgetHostView.setVisibility(View.GONE);
							}
						} else {
							mNavibarHide = false;
							if (mLayoutView != null) {
								mLayoutView.setVisibility(View.VISIBLE);
							}
							if (mAppWidgetHostView != null) {
								mAppWidgetHostView.setVisibility(View.VISIBLE);
							}
						}
					}
		});
	}

	/**
	 * Update NaviBar drawing.
	 */
	private void drawNaviBar() {
		// Becomes true once any button is enabled; with none, the whole bar is hidden.
		boolean valid = false;

		// Teardown happens here when inactive, and onStart relies on that to leave mStarted false.
		if (!mPref.isActive()) {
			onStop();
			return;
		}
		mVibrate = mPref.isVibrate();
		mLockPotision = mPref.isLockPotision();
		mTouchColor = mPref.getTouchColor();

		// Each order preference picks the slot a role occupies; e.g. home order 0 and
		// notifications order 3 put home first and notifications last. Values outside 0 to 2 fall
		// to slot 3, and two roles with equal order share one view, the later assignment
		// overwriting its image and visibility.
		int order0 = mPref.getNotificationsOrder();
		int order1 = mPref.getHomeOrder();
		int order2 = mPref.getBackOrder();
		int order3 = mPref.getRecentsOrder();

		switch (order0) {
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
		switch (order1) {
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
		switch (order2) {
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
		switch (order3) {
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

		// Types 2 and 3 use the "_l" drawables, type 3 with a second home icon; any other value
		// uses the default set.
		switch (mPref.getButtonType()) {
		case 2:
			mNotificationsImage.setImageResource(R.drawable.ic_navibar_notifications_l);
			mHomeImage.setImageResource(R.drawable.ic_navibar_home_l);
			mBackImage.setImageResource(R.drawable.ic_navibar_back_l);
			mRecentsImage.setImageResource(R.drawable.ic_navibar_recent_l);
			break;
		case 3:
			mNotificationsImage.setImageResource(R.drawable.ic_navibar_notifications_l);
			mHomeImage.setImageResource(R.drawable.ic_navibar_home_l2);
			mBackImage.setImageResource(R.drawable.ic_navibar_back_l);
			mRecentsImage.setImageResource(R.drawable.ic_navibar_recent_l);
			break;
		default:
			mNotificationsImage.setImageResource(R.drawable.ic_navibar_notifications);
			mHomeImage.setImageResource(R.drawable.ic_navibar_home);
			mBackImage.setImageResource(R.drawable.ic_navibar_back);
			mRecentsImage.setImageResource(R.drawable.ic_navibar_recent);
			break;
		}

		if (mPref.isNotifications()) {
			mNotificationsImage.setVisibility(View.VISIBLE);
			valid = true;
		} else {
			mNotificationsImage.setVisibility(View.GONE);
		}
		if (mPref.isHome()) {
			mHomeImage.setVisibility(View.VISIBLE);
			valid = true;
		} else {
			mHomeImage.setVisibility(View.GONE);
		}
		if (mPref.isBack()) {
			mBackImage.setVisibility(View.VISIBLE);
			valid = true;
		} else {
			mBackImage.setVisibility(View.GONE);
		}
		if (mPref.isRecents()) {
			mRecentsImage.setVisibility(View.VISIBLE);
			valid = true;
		} else {
			mRecentsImage.setVisibility(View.GONE);
		}
		// Visible only when some button is enabled and navigation is not hidden.
		if (valid) {
			if (mNavibarHide) {
				mLayoutView.setVisibility(View.GONE);
			} else {
				mLayoutView.setVisibility(View.VISIBLE);
			}
		} else {
			mLayoutView.setVisibility(View.GONE);
		}
		int color = mPref.getButtonColor();
		// MULTIPLY tints each icon by the button colour.
		mNotificationsImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		mBackImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		mHomeImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		mRecentsImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		boolean isLandscape = mPref.isTerminalLandscape();
		boolean isPortrait = mPref.isTerminalPortrait();
		// Real size minus the usable size from getSize gives the space taken by system bars; e.g.
		// real height 1920 and usable 1776 give a 144 px thick bar.
		Point size = getRealSize();
		Point visibleSize = new Point();
		mWindowManager.getDefaultDisplay().getSize(visibleSize);
		mOrientation = mService.getResources().getConfiguration().orientation;

		LinearLayout layout = (LinearLayout) mLayoutView.findViewById(R.id.layout);
		int bcolor = mPref.getButtonBackground();
		layout.setBackgroundColor(bcolor);

		// Only landscape and portrait are handled; any other orientation value leaves the window
		// untouched.
		if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
			if (isLandscape) {
				int margin = mPref.getButtonMarginLandscape();
				setMarginLandscape(mNotificationsImage, margin);
				setMarginLandscape(mBackImage, margin);
				setMarginLandscape(mHomeImage, margin);
				setMarginLandscape(mRecentsImage, margin);

				// Landscape draws a vertical column as wide as the width difference, centred at
				// half the real width, with y from the stored point or a default of a quarter
				// height; e.g. 1920 by 1080 gives x 960 and default y 270.
				layout.getLayoutParams().width = size.x - visibleSize.x;
				layout.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;

				mCurrentX = size.x / 2;
				mCurrentY = mPref.getLandscapePointY(size.y / 4);
				mParams.x = mCurrentX;
				mParams.y = mCurrentY;

				layout.setOrientation(LinearLayout.VERTICAL);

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
			if (isPortrait) {
				int margin = mPref.getButtonMarginPortrait();
				setMarginPortrait(mNotificationsImage, margin);
				setMarginPortrait(mBackImage, margin);
				setMarginPortrait(mHomeImage, margin);
				setMarginPortrait(mRecentsImage, margin);

				layout.getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;
				// Portrait draws a horizontal row as tall as the height difference; the default x
				// is a quarter width minus 40, e.g. 1080 wide gives 230, and y is half the real
				// height.
				layout.getLayoutParams().height = size.y - visibleSize.y;

				mCurrentX = mPref.getPortraitPointX(size.x / 4 - 40);
				mCurrentY = size.y / 2;
				mParams.x = mCurrentX;
				mParams.y = mCurrentY;

				layout.setOrientation(LinearLayout.HORIZONTAL);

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
	}

	/**
	 * OnTouch listener.
	 * 
	 * @param v
	 * @param event
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns true so each button consumes the whole gesture itself.
		int eventaction = event.getAction();

		int X = (int) event.getRawX();
		int Y = (int) event.getRawY();

		if (MotionEvent.ACTION_MOVE == eventaction) {
			// Moves before the long-press timeout are ignored; after it the bar drags unless the
			// position is locked.
			if (mDownTime + LONGPRESS_TIMEOUT < System.currentTimeMillis()) {
				if (mLockPotision) {
					return true;
				}
				// The change since the previous point moves the position, e.g. previous Y 500 and
				// new Y 520 give moveY -20 and add 20 to mCurrentY; only the axis along the edge,
				// y in landscape and x in portrait, is applied to the window.
				int moveX = mOffsetX - X;
				int moveY = mOffsetY - Y;
				mCurrentX = mCurrentX - moveX;
				mCurrentY = mCurrentY - moveY;
				if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
					mParams.y = mCurrentY;
				} else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
					mParams.x = mCurrentX;
				}
				mParams.gravity = Gravity.NO_GRAVITY;

				if (mLayoutViewFlag) {
					mWindowManager.updateViewLayout(mLayoutView, mParams);
				}
				// Storing the new point makes the next move relative to this one.
				mOffsetX = X;
				mOffsetY = Y;
			}
		} else if (eventaction == MotionEvent.ACTION_DOWN) {
			// Records the press time and point and highlights the pressed button.
			LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
			mDownTime = System.currentTimeMillis();
			mOffsetX = X;
			mOffsetY = Y;
			if (v == mNotificationsImage) {
				mNotificationsImage.setBackgroundColor(mTouchColor);
			} else if (v == mBackImage) {
				mBackImage.setBackgroundColor(mTouchColor);
			} else if (v == mHomeImage) {
				mHomeImage.setBackgroundColor(mTouchColor);
			} else if (v == mRecentsImage) {
				mRecentsImage.setBackgroundColor(mTouchColor);
			}
		} else if (MotionEvent.ACTION_UP == eventaction) {
			// no touch
			mNotificationsImage.setBackgroundColor(NOTOUCH_COLOR);
			mBackImage.setBackgroundColor(NOTOUCH_COLOR);
			mHomeImage.setBackgroundColor(NOTOUCH_COLOR);
			mRecentsImage.setBackgroundColor(NOTOUCH_COLOR);

			// A release after the timeout without lock counts as a drag end and saves the position
			// per orientation, even if the finger never moved; anything shorter is a tap that may
			// vibrate for 50 ms and fires the global action of the touched role.
			if (System.currentTimeMillis() >= mDownTime + LONGPRESS_TIMEOUT && !mLockPotision) {
				if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
					mPref.setLandscapePoint(mCurrentX, mCurrentY);
				} else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
					mPref.setPortraitPoint(mCurrentX, mCurrentY);
				}
			} else {
				if (mVibrate) {
					Vibrator vibrator = (Vibrator) mService.getSystemService(
							Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);
				}
				if (v == mNotificationsImage) {
					mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
				} else if (v == mBackImage) {
					mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
				} else if (v == mHomeImage) {
					mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
				} else if (v == mRecentsImage) {
					mService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
				}
			}
		} else {
			// no touch
			mNotificationsImage.setBackgroundColor(NOTOUCH_COLOR);
			// Other actions, such as cancel, only clear every highlight.
			mBackImage.setBackgroundColor(NOTOUCH_COLOR);
			mHomeImage.setBackgroundColor(NOTOUCH_COLOR);
			mRecentsImage.setBackgroundColor(NOTOUCH_COLOR);
		}

		return true;
	}

	/**
	 * Initialize Widget.
	 */
	private void initWidget() {
		// Three cases: the preference cleared while a widget is hosted tears everything down; a
		// new, different id rebuilds host and view; an unchanged id does nothing.
		int newId = mPref.getAppWidgetId();
		if (INVALID_ID == newId && INVALID_ID != mAppWidgetId) {
			if (mAppWidgetHost != null) {
				if (mWidgetLayoutViewFlag) {
					mWindowManager.removeView(mAppWidgetHostView);
				}
				mAppWidgetHostView = null;
				mWidgetLayoutViewFlag = false;

				mAppWidgetHost.stopListening();
				// Releases the id and host before the fields are reset, so nothing stays
				// registered for the removed widget.
				mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
				mAppWidgetHost.deleteHost();
				mAppWidgetHost = null;
				mAppWidgetId = INVALID_ID;
			}
		} else if (INVALID_ID != newId && mAppWidgetId != newId) {
			// The previous widget's window, id and host are released before a new host is built
			// for the new id.
			if (mAppWidgetHostView != null && mWidgetLayoutViewFlag) {
				mWindowManager.removeView(mAppWidgetHostView);
			}
			if (mAppWidgetHost != null) {
				mAppWidgetHost.deleteAppWidgetId(mAppWidgetId);
				mAppWidgetHost.deleteHost();
			}
			// Host id 1 is fixed; startListening lets the widget provider push updates to the
			// view.
			mAppWidgetHost = new NaviBarAppWidgetHost(mService, 1);
			mAppWidgetHost.startListening();

			AppWidgetProviderInfo appWidgetInfo = AppWidgetManager
					.getInstance(mService).getAppWidgetInfo(newId);
			mAppWidgetHostView = mAppWidgetHost.createView(mService, newId,
					appWidgetInfo);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mAppWidgetHostView.setLayoutParams(params);
			mAppWidgetHostView.setAppWidget(newId, appWidgetInfo);
			mAppWidgetHostView.setPadding(0, 0, 0, 0);
			mWidgetParams = new WindowManager.LayoutParams();
			mWidgetParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mWidgetParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mWidgetParams.height = 100;
			mWidgetParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mWidgetParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			mWidgetParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			mWidgetParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			mWidgetParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mWidgetParams.format = PixelFormat.TRANSLUCENT;

			Point size = getRealSize();

			mWidgetParams.x = 0;
			// Initial placement at the left edge and half the real height; drawWidget repositions
			// it straight after.
			mWidgetParams.y = size.y / 2;

			mWindowManager.addView(mAppWidgetHostView, mWidgetParams);
			mWidgetLayoutViewFlag = true;

			// Recording the id makes later calls with the same preference value skip the rebuild.
			mAppWidgetId = newId;
		}
	}

	/**
	 * Draw AppWidget.
	 */
	private void drawWidget() {
		// Same active check as drawNaviBar, so whichever runs first tears down when inactive.
		if (!mPref.isActive()) {
			onStop();
			return;
		}
		if (mAppWidgetHostView == null) {
			return;
		}
		Point size = getRealSize();
		Point visibleSize = new Point();
		mWindowManager.getDefaultDisplay().getSize(visibleSize);

		boolean isLandscape = mPref.isTerminalLandscape();
		boolean isPortrait = mPref.isTerminalPortrait();
		// Follows the hide flag kept by the dummy view's listener.
		if (mNavibarHide) {
			mAppWidgetHostView.setVisibility(View.GONE);
		} else {
			mAppWidgetHostView.setVisibility(View.VISIBLE);
		}

		// mOrientation is the value drawNaviBar stored, so that method must run first.
		if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
			if (isLandscape) {
				// Landscape uses half the real width for x, a stored y defaulting to a quarter
				// height, and the system bar width.
				mWidgetCurrentX = size.x / 2;
				mWidgetCurrentY = mPref.getWidgetLandscapePointY(size.y / 4);
				mWidgetParams.x = mWidgetCurrentX;
				mWidgetParams.y = mWidgetCurrentY;
				mWidgetParams.width = size.x - visibleSize.x;
				mWidgetParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

				if (mWidgetLayoutViewFlag) {
					mWindowManager.updateViewLayout(mAppWidgetHostView, mWidgetParams);
				} else {
					mWindowManager.addView(mAppWidgetHostView, mWidgetParams);
					mWidgetLayoutViewFlag = true;
				}
			} else if (mWidgetLayoutViewFlag) {
				mWindowManager.removeView(mAppWidgetHostView);
				mWidgetLayoutViewFlag = false;
			}
		} else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
			if (isPortrait) {
				// Portrait uses a stored x defaulting to a quarter width minus 40, half the real
				// height for y, and the system bar height.
				mWidgetCurrentX = mPref.getWidgetPortraitPointX(size.x / 4 - 40);
				mWidgetCurrentY = size.y / 2;
				mWidgetParams.x = mWidgetCurrentX;
				mWidgetParams.y = mWidgetCurrentY;
				mWidgetParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				mWidgetParams.height = size.y - visibleSize.y;

				if (mWidgetLayoutViewFlag) {
					mWindowManager.updateViewLayout(mAppWidgetHostView, mWidgetParams);
				} else {
					mWindowManager.addView(mAppWidgetHostView, mWidgetParams);
					mWidgetLayoutViewFlag = true;
				}
			} else if (mWidgetLayoutViewFlag) {
				mWindowManager.removeView(mAppWidgetHostView);
				mWidgetLayoutViewFlag = false;
			}
		}
	}

	/**
	 * Host of AppWidget.
	 */
	class NaviBarAppWidgetHost extends AppWidgetHost {
		/**
		 * Constructor.
		 * 
		 * @param context
		 * @param hostId
		 */
		public NaviBarAppWidgetHost(Context context, int hostId) {
			super(context, hostId);
		}

		/**
		 * Callback that create AppWidget view.
		 * 
		 * @param context
		 * @param appWidgetId
		 * @param appWidget
		 */
		@Override
		protected AppWidgetHostView onCreateView(Context context,
				int appWidgetId, AppWidgetProviderInfo appWidget) {
			// Returning this subclass makes initWidget's createView produce the draggable view
			// below.
			return new NaviBarAppWidgetHostView(context);
		}
	}

	/**
	 * View of AppWidget.
	 */
	class NaviBarAppWidgetHostView extends AppWidgetHostView {

		/**
		 * Constructor.
		 * 
		 * @param context
		 */
		public NaviBarAppWidgetHostView(Context context) {
			super(context);
		}

		/**
		 * Intercept touch event.
		 * 
		 * @param ev
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// Intercepting every event keeps it from the widget's own children and routes it to
			// onTouchEvent here.
			return true;
		}

		/**
		 * Touch event.
		 * 
		 * @param event
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int eventaction = event.getAction();

			int X = (int) event.getRawX();
			int Y = (int) event.getRawY();

			// Same long-press drag rule as the bar, with no lock option.
			if (MotionEvent.ACTION_MOVE == eventaction) {
				if (mWidgetDownTime + LONGPRESS_TIMEOUT < System
						.currentTimeMillis()) {
					int moveX = mWidgetOffsetX - X;
					int moveY = mWidgetOffsetY - Y;
					mWidgetCurrentX = mWidgetCurrentX - moveX;
					mWidgetCurrentY = mWidgetCurrentY - moveY;
					if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
						mWidgetParams.y = mWidgetCurrentY;
					} else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
						mWidgetParams.x = mWidgetCurrentX;
						// In portrait, one move that goes down more than 10 px starts
						// DialogActivity; e.g. previous Y 300 and new Y 315 give moveY -15.
						// NEW_TASK is needed because the activity is started from a service
						// context.
						if (moveY < -10) {
							// pull down
							Intent intent = new Intent(mService,
									DialogActivity.class);
							intent.setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mService.startActivity(intent);
						}
					}
					mWidgetParams.gravity = Gravity.NO_GRAVITY;
					if (mAppWidgetHostView != null) {
						mWindowManager.updateViewLayout(mAppWidgetHostView,
								mWidgetParams);
					}
					mWidgetOffsetX = X;
					mWidgetOffsetY = Y;
				}
			} else {
				// Records press time and point and highlights the widget window.
				if (eventaction == MotionEvent.ACTION_DOWN) {
					LONGPRESS_TIMEOUT = ViewConfiguration
							.getLongPressTimeout();
					mWidgetDownTime = System.currentTimeMillis();
					mWidgetOffsetX = X;
					mWidgetOffsetY = Y;
					mAppWidgetHostView.setBackgroundColor(mTouchColor);
					return false;
				} else if (MotionEvent.ACTION_UP == eventaction) {
					mAppWidgetHostView.setBackgroundColor(NOTOUCH_COLOR);
					// A release before the timeout saves nothing; otherwise the dragged position
					// is stored per orientation.
					if (System.currentTimeMillis() < 
							mWidgetDownTime + LONGPRESS_TIMEOUT) {
						return false;
					}
					if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
						mPref.setWidgetLandscapePoint(mWidgetCurrentX,
								mWidgetCurrentY);
					} else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
						mPref.setWidgetPortraitPoint(mWidgetCurrentX,
								mWidgetCurrentY);
					}
				} else {
					mAppWidgetHostView.setBackgroundColor(NOTOUCH_COLOR);
				}
			}
			return true;
		}
	}

	/**
	 * Touch Listener.
	 */
	class WidgetTouchListener implements View.OnTouchListener {

		/**
		 * Touch event.
		 * 
		 * @param v
		 * @param event
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Same drag, pull-down and save logic as NaviBarAppWidgetHostView.onTouchEvent,
			// packaged as a separate listener.
			int eventaction = event.getAction();

			int X = (int) event.getRawX();
			int Y = (int) event.getRawY();

			if (MotionEvent.ACTION_MOVE == eventaction) {
				if (mWidgetDownTime + LONGPRESS_TIMEOUT < System
						.currentTimeMillis()) {
					int moveX = mWidgetOffsetX - X;
					int moveY = mWidgetOffsetY - Y;
					mWidgetCurrentX = mWidgetCurrentX - moveX;
					mWidgetCurrentY = mWidgetCurrentY - moveY;
					if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
						mWidgetParams.y = mWidgetCurrentY;
					} else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
						mWidgetParams.x = mWidgetCurrentX;
						if (moveY < -10) {
							// pull down
							Intent intent = new Intent(mService,
									DialogActivity.class);
							intent.setFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							mService.startActivity(intent);
						}
					}
					mWidgetParams.gravity = Gravity.NO_GRAVITY;
					if (mAppWidgetHostView != null) {
						mWindowManager.updateViewLayout(mAppWidgetHostView,
								mWidgetParams);
					}
					mWidgetOffsetX = X;
					mWidgetOffsetY = Y;
				}
			} else {
				if (eventaction == MotionEvent.ACTION_DOWN) {
					LONGPRESS_TIMEOUT = ViewConfiguration
							.getLongPressTimeout();
					mWidgetDownTime = System.currentTimeMillis();
					mWidgetOffsetX = X;
					mWidgetOffsetY = Y;
					mAppWidgetHostView.setBackgroundColor(mTouchColor);
					return false;
				} else if (MotionEvent.ACTION_UP == eventaction) {
					mAppWidgetHostView.setBackgroundColor(NOTOUCH_COLOR);
					if (System.currentTimeMillis() < 
							mWidgetDownTime + LONGPRESS_TIMEOUT) {
						return false;
					}
					if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
						mPref.setWidgetLandscapePoint(mWidgetCurrentX,
								mWidgetCurrentY);
					} else if (Configuration.ORIENTATION_PORTRAIT == mOrientation) {
						mPref.setWidgetPortraitPoint(mWidgetCurrentX,
								mWidgetCurrentY);
					}
				} else {
					mAppWidgetHostView.setBackgroundColor(NOTOUCH_COLOR);
				}
			}
			return true;
		}
	}

	/**
	 * Click event.
	 */
	class WidgetClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// do nothing
		}
	}

	/**
	 * Get display size.
	 */
	private Point getRealSize() {
		// Draw code compares this size with getSize's usable size to find the system bar's
		// thickness.
		return Utils.getRealSize(mWindowManager);
	}

	/**
	 * Set margin.
	 * 
	 * @param image
	 * @param margin
	 */
	private void setMarginPortrait(ImageView image, int margin) {
		// Portrait places buttons in a row, so spacing goes left and right and the vertical
		// margins are cleared.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
		params.leftMargin = margin;
		params.rightMargin = margin;
		params.topMargin = 0;
		params.bottomMargin = 0;
		image.setLayoutParams(params);
	}

	/**
	 * Set margin.
	 * 
	 * @param image
	 * @param margin
	 */
	private void setMarginLandscape(ImageView image, int margin) {
		// Landscape stacks buttons in a column, so spacing goes above and below and the horizontal
		// margins are cleared.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
		params.leftMargin = 0;
		params.rightMargin = 0;
		params.topMargin = margin;
		params.bottomMargin = margin;
		image.setLayoutParams(params);
	}
}
