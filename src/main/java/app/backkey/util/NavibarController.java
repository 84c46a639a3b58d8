/*
 * Draws a floating overlay bar of notifications, home, back and recents buttons for an
 * accessibility service, and turns taps on it into global actions. The constructor registers for
 * preference changes. start() inflates the views, attaches a NavBarVisibilityView and calls
 * updateLayout(), which reads NavibarPrefs, maps roles onto the four views and adds, moves or
 * removes the overlay for the current orientation. onTouch handles taps, long-press dragging and
 * position saving. show() and hide() follow the system navigation bar through the shared hidden
 * flag, and stop() tears everything down so a later start() rebuilds from scratch.
 */
package app.backkey.util;

import android.accessibilityservice.AccessibilityService;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appspot.app58us.backkey.R;

public class NavibarController implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnTouchListener, NavVisibilityListener {
	/**
	 * Alpha is 0, so resetting a button's background to this colour clears the pressed highlight.
	 */
	private static final int transparentColor = Color.argb(0, 255, 165, 0);
	private AccessibilityService service;
	/**
	 * Set only after start() has built and laid out the bar; it gates rebuilds from the preference
	 * and configuration callbacks.
	 */
	private boolean enabled = false;
	private NavibarPrefs prefs;
	private WindowManager windowManager;
	/**
	 * True while the system navigation bar is hidden; updateLayout() reads it, so a rebuild keeps
	 * the overlay gone.
	 */
	private boolean hidden = false;
	/**
	 * Time of the last ACTION_DOWN in milliseconds, compared with longPressTimeout to tell a tap
	 * from a drag.
	 */
	private long pressTime = -1;
	/**
	 * Raw screen coordinates of the last touch point, used as the origin of each drag step.
	 */
	private int touchX;
	private int touchY;
	/**
	 * Overlay offsets, kept in step with layoutParams and saved to preferences after a drag.
	 */
	private int posX;
	private int posY;
	private View rootView = null;
	/**
	 * Orientation seen by the last updateLayout(); it decides which axis a drag moves and which
	 * saved position is written.
	 */
	private int orientation;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Role fields: each points at whichever inflated view updateLayout() gave that role, so two
	 * roles can share one view.
	 */
	private ImageView backButton;
	private ImageView homeButton;
	private ImageView recentsButton;
	private ImageView notificationsButton;
	/**
	 * True while rootView is added to the window manager; it chooses between addView and
	 * updateViewLayout and guards removeView.
	 */
	private boolean attached = false;
	/**
	 * The four inflated views by layout id. They start null because the role fields are still null
	 * at this point, and createViews() fills them.
	 */
	private ImageView notificationsView = notificationsButton;
	private ImageView homeView = homeButton;
	private ImageView backView = backButton;
	private ImageView recentsView = recentsButton;
	private boolean vibrateOnAction = false;
	private boolean locked = false;
	private int pressedColor = Color.argb(0x88, 255, 165, 0);
	private int longPressTimeout = ViewConfiguration.getLongPressTimeout();
	private int dragMode = -1;
	private AppWidgetHost widgetHost = null;
	private AppWidgetHostView widgetView = null;
	private boolean widgetAttached = false;
	private long widgetPressTime = -1;
	private NavBarVisibilityView navBarVisibilityView;
	
	/**
	 * Rebuilds the overlay from preferences; any exception is swallowed, leaving whatever state
	 * had been reached.
	 */
	private void updateLayout() {
		try {
			
			// Does nothing until BackkeyUtils reports the service ready; an inactive preference
			// tears the bar down through stop().
			if (!BackkeyUtils.isBackkeyReady(service)) return;
			if (!prefs.isActive()) { stop(); return; }
		
			vibrateOnAction = prefs.isVibrate();
			locked = prefs.isLockPosition();	
			pressedColor = prefs.getTouchColor();
		
			// Order values pick the view that plays each role: 0 is the notifications view, 1 the
			// home view, 2 the back view, and any other value the recents view. The defaults 0, 1,
			// 2 and 3 keep each role on its own view, while back_order 1 makes the home view act
			// as back.
			switch (prefs.getNotificationsOrder()) {
				case 0: notificationsButton = notificationsView; break;
				case 1: notificationsButton = homeView; break;
				case 2: notificationsButton = backView; break;
				default: notificationsButton = recentsView; break;
			}
			
			switch (prefs.getHomeOrder()) {
				case 0: homeButton = notificationsView; break;
				case 1: homeButton = homeView; break;
				case 2: homeButton = backView; break;
				default: homeButton = recentsView; break;
			}
			
			switch (prefs.getBackOrder()) {
				case 0: backButton = notificationsView; break;
				case 1: backButton = homeView; break;
				case 2: backButton = backView; break;
				default: backButton = recentsView; break;
			}
			
			switch (prefs.getRecentsOrder()) {
				case 0: recentsButton = notificationsView; break;
				case 1: recentsButton = homeView; break;
				case 2: recentsButton = backView; break;
				default: recentsButton = recentsView; break;
			}
			
			// Types 2, 3 and 4 choose their own drawables, and any other value, including the
			// default 0, uses the base icons. Type 3 differs from 2 only in the home icon.
			switch (prefs.getButtonType()) {
				default: 
					notificationsButton.setImageResource(R.drawable.ic_navibar_notifications);
					homeButton.setImageResource(R.drawable.ic_navibar_home);
					backButton.setImageResource(R.drawable.ic_navibar_back);
					recentsButton.setImageResource(R.drawable.ic_navibar_recent);
					break;
					
				case 2: 
					notificationsButton.setImageResource(R.drawable.ic_navibar_notifications_l);
					homeButton.setImageResource(R.drawable.ic_navibar_home_l);
					backButton.setImageResource(R.drawable.ic_navibar_back_l);
					recentsButton.setImageResource(R.drawable.ic_navibar_recent_l);
					break;
					
				case 3: 
					notificationsButton.setImageResource(R.drawable.ic_navibar_notifications_l);
					homeButton.setImageResource(R.drawable.ic_navibar_home_l2);
					backButton.setImageResource(R.drawable.ic_navibar_back_l);
					recentsButton.setImageResource(R.drawable.ic_navibar_recent_l);
					break;
					
				case 4: 
					notificationsButton.setImageResource(R.drawable.ic_navibar_notifications_6);
					homeButton.setImageResource(R.drawable.ic_navibar_home_6);
					backButton.setImageResource(R.drawable.ic_navibar_back_6);
					recentsButton.setImageResource(R.drawable.ic_navibar_recent_6);
					break;	
			}	
			
			// The bar shows only if at least one role is enabled and the system navigation bar is
			// not hidden; otherwise the root view is GONE but stays attached.
			boolean hasVisibleButton = false;
		                                                       
			if (prefs.isNotifications()) { notificationsButton.setVisibility(View.VISIBLE); hasVisibleButton = true; } else { notificationsButton.setVisibility(View.GONE); };
			if (prefs.isHome()) { homeButton.setVisibility(View.VISIBLE); hasVisibleButton = true; } else { homeButton.setVisibility(View.GONE); }
			if (prefs.isBack()) { backButton.setVisibility(View.VISIBLE); hasVisibleButton = true; } else { backButton.setVisibility(View.GONE); }
			if (prefs.isRecents()) { recentsButton.setVisibility(View.VISIBLE); hasVisibleButton = true; } else { recentsButton.setVisibility(View.GONE); }
			
			if (hasVisibleButton && !hidden) { rootView.setVisibility(View.VISIBLE); } else { rootView.setVisibility(View.GONE); }
			
			// MULTIPLY tints the icons, so the default white leaves them unchanged.
			int buttonColor = prefs.getButtonColor();
			notificationsButton.setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
			backButton.setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
			homeButton.setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
			recentsButton.setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
			
			boolean terminalLandscape = prefs.isTerminalLandscape();
			boolean terminalPortrait = prefs.isTerminalPortrait();

			// Stored values are offsets from a baseline: the default 126 gives an offset of 0, and
			// a margin of 30 below likewise gives 0.
			int offset = prefs.getButtonPosition() - 126;
		
			Point pt = getScreenSize();

			orientation = service.getResources().getConfiguration().orientation;
			
			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout);			
			layout.setBackgroundColor(prefs.getButtonBackground());
							
			// Orientations other than landscape and portrait leave the window as it is.
			if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
				if (terminalLandscape) {
					
					int margin = prefs.getButtonMarginLandscape() - 30;
					// Percent becomes a scale factor, so the default 70 gives 0.7.
					float buttonSizePercent = prefs.getButtonSize() / 100.0f;
					
					applyVerticalLayout(notificationsButton, margin, buttonSizePercent);
					applyVerticalLayout(backButton, margin, buttonSizePercent);
					applyVerticalLayout(homeButton, margin, buttonSizePercent);
					applyVerticalLayout(recentsButton, margin, buttonSizePercent);

					// The vertical strip is as wide as the system navigation bar reported by
					// BackkeyUtils.
					layout.getLayoutParams().width = BackkeyUtils.getNavigationBarWidth(service);				
					layout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					
					// From S on, half the strip width is subtracted. For example, pt.x 2400 with a
					// width of 120 and offset 0 gives 1200 - 60 = 1140, against 1200 up to R.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
						posX =  pt.x/2 + offset;
					} else {
						posX =  pt.x/2 - layout.getLayoutParams().width/2  + offset;
					}

					// Landscape keeps a saved y, defaulting to a quarter of the screen height,
					// while x is recomputed on every pass.
					posY = prefs.getLandscapeY(pt.y/4) ;
					
					// mirror the position when the navigation bar sits on the left edge
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
						WindowInsets insets = metrics.getWindowInsets();
						Insets navInsets = InsetsHelper.getInsets(insets, WindowInsets.Type.navigationBars());
						// With a left inset, a posX of 1140 becomes -1140.
						if (navInsets.left > 0) {
							posX = posX * -1;
						}

					}	
					
					layoutParams.x = posX;
					layoutParams.y = posY;
					
					layout.setOrientation(LinearLayout.VERTICAL);
										
					// The first pass adds the window; later passes only move it.
					if (attached) {
						windowManager.updateViewLayout(rootView, layoutParams);
					} else {
						windowManager.addView(rootView, layoutParams);
						attached = true;
					}
						
				} else {
					// With terminal mode off for this orientation, the overlay is removed but the
					// views are kept for a later re-add.
					if (attached) {
						windowManager.removeView(rootView);
						attached = false;
					}
				}
			} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
				if (terminalPortrait) {
					int margin = prefs.getButtonMarginPortrait() - 30;
					float buttonSizePercent = prefs.getButtonSize() / 100f;
					
					applyHorizontalLayout(notificationsButton, margin, buttonSizePercent);
					applyHorizontalLayout(backButton, margin, buttonSizePercent);
					applyHorizontalLayout(homeButton, margin, buttonSizePercent);
					applyHorizontalLayout(recentsButton, margin, buttonSizePercent);

					layout.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
					layout.getLayoutParams().height = BackkeyUtils.getNavigationBarHeight(service);
					
					// Portrait keeps a saved x, defaulting to a quarter of the width less 40 (1080
					// wide gives 230), while y is recomputed on each pass from the screen height
					// and offset.
					posX = prefs.getPortraitX(pt.x / 4 - 40);
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
						posY =  pt.y/2 + offset;
					} else {
						posY =  pt.y/2 - layout.getLayoutParams().height/2  + offset;
					}

					layoutParams.x = posX;
					layoutParams.y = posY;
					
					layout.setOrientation(LinearLayout.HORIZONTAL);
					
					if (attached) {
						windowManager.updateViewLayout(rootView, layoutParams);
					} else {
						windowManager.addView(rootView, layoutParams);	
						attached = true;
					}
						
				} else {
					if (attached) {
						windowManager.removeView(rootView);
						attached = false;
					}
				}
			}
		} catch (Exception ex) {}
	}
	
	private Point getScreenSize() {
		return BackkeyUtils.getScreenSize(windowManager);
	}
	
	/**
	 * Inflates the bar, routes touches on all four views to onTouch and prepares a wrap-content
	 * accessibility overlay; the window itself is added later by updateLayout().
	 */
	private void createViews() {
		try {
			rootView =  LayoutInflater.from(service).inflate(R.layout.navibar, null);		
			notificationsView = (ImageView) rootView.findViewById(R.id.nb_notifications);
			notificationsView.setOnTouchListener(this);
			homeView = (ImageView) rootView.findViewById(R.id.nb_home);	
			homeView.setOnTouchListener(this);
			backView = (ImageView) rootView.findViewById(R.id.nb_back);		
			backView.setOnTouchListener(this);
			recentsView = (ImageView) rootView.findViewById(R.id.nb_recent);
			recentsView.setOnTouchListener(this);

			layoutParams = new LayoutParams();
			layoutParams.width = LayoutParams.WRAP_CONTENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			layoutParams.type = LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
			// FLAG_LAYOUT_NO_LIMITS lets the offsets place the bar past screen edges, and
			// FLAG_NOT_FOCUSABLE keeps key input with the window below.
			layoutParams.flags = layoutParams.flags |
				LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
				LayoutParams.FLAG_LAYOUT_IN_SCREEN |
				LayoutParams.FLAG_LAYOUT_NO_LIMITS |
				LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			
			// This helper window reports system navigation bar visibility back through show() and
			// hide().
			navBarVisibilityView = new NavBarVisibilityView(service);
			navBarVisibilityView.setNavVisibilityListener(this);
			navBarVisibilityView.attach();
			
		} catch (Exception ex) {
			
		} 
	}
	
	/**
	 * Stacked buttons get margins above and below only; the scaling is visual and does not change
	 * the laid-out size.
	 */
	private void applyVerticalLayout(ImageView button, int buttonMargin, float buttonSizePercent) {
		ViewGroup.MarginLayoutParams buttonParams =  (ViewGroup.MarginLayoutParams) button.getLayoutParams();
		buttonParams.leftMargin = 0;
		buttonParams.rightMargin = 0;							
		buttonParams.topMargin =  buttonMargin;
		buttonParams.bottomMargin =  buttonMargin;
		button.setLayoutParams(buttonParams);				
		button.setScaleX(buttonSizePercent);
		button.setScaleY(buttonSizePercent);
	}
	
	/**
	 * Row counterpart of applyVerticalLayout: margins go on the left and right only.
	 */
	private void applyHorizontalLayout(ImageView button, int buttonMargin, float buttonSizePercent) {
		ViewGroup.MarginLayoutParams buttonParams =  (ViewGroup.MarginLayoutParams) button.getLayoutParams();
		buttonParams.leftMargin = buttonMargin;
		buttonParams.rightMargin = buttonMargin;							
		buttonParams.topMargin =  0;
		buttonParams.bottomMargin =  0;
		button.setLayoutParams(buttonParams);							
		button.setScaleX(buttonSizePercent);
		button.setScaleY(buttonSizePercent);			
	}
	
	public NavibarController(AccessibilityService service) {
		try {

			this.service = service;			
			windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			prefs = new NavibarPrefs(this.service);
			// The listener sits on the main settings file only, so position saves to the separate
			// positions file do not trigger a rebuild.
			prefs.getPrefs().registerOnSharedPreferenceChangeListener(this);
			pressedColor = prefs.getTouchColor();
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Called when the system navigation bar appears; the flag outlives rebuilds because
	 * updateLayout() reads it.
	 */
	@Override
	public void show() {
		hidden = false;
		if (rootView != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called when the system navigation bar disappears, for example in fullscreen; the bar stays
	 * hidden through later rebuilds until show().
	 */
	@Override
	public void hide() {
		hidden = true;
		if (rootView != null) {
			rootView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Re-runs the layout so that an orientation change swaps between the vertical and horizontal
	 * arrangement.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			if (enabled) updateLayout();
		} catch (Exception ex) {
			
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// While enabled, any key rebuilds the layout, and updateLayout() itself stops the bar when
		// active turns false. While disabled, only active switching on starts it.
		try {
			if (enabled) {
				updateLayout();
			} else if ("active".equals(key)) {
				if (prefs.isActive()) {
					start();
				}
			}
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Returns true for every event, so the views consume the whole gesture. Holding past the
	 * long-press timeout turns the gesture into a drag; releasing sooner, or any release while
	 * locked, fires the role's global action.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = 0;
		try {
			action = event.getAction();
			int xfull = (int) event.getRawX();
			int yfull = (int) event.getRawY();

			if (action == MotionEvent.ACTION_MOVE) {
				
				// dragging starts after a long press, unless the position is locked
				if (pressTime + longPressTimeout < System.currentTimeMillis()) {
					if (!locked) {
						// Moves by the delta since the last event and then resets the origin; only
						// the axis along the screen edge changes, which is y in landscape and x in
						// portrait.
						int xdiff = touchX - xfull;
						int ydiff = touchY - yfull;

						posX -= xdiff;
						posY -= ydiff;

						if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
							layoutParams.y = posY;
						} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
							layoutParams.x = posX;
						}
						layoutParams.gravity = Gravity.NO_GRAVITY;

						if (attached) {
							windowManager.updateViewLayout(rootView, layoutParams);
						}

						touchX = xfull;
						touchY = yfull;
					}
				}

			} else if (action == MotionEvent.ACTION_DOWN) {
				// Re-read on each press in case the system long-press setting has changed.
				longPressTimeout = ViewConfiguration.getLongPressTimeout();
				pressTime = System.currentTimeMillis();
				touchX = xfull;
				touchY = yfull;
				
				// Only views that hold a role are highlighted.
				if ((v == notificationsButton) || (v == backButton) || (v == homeButton) || (v == recentsButton) ) {
					v.setBackgroundColor(pressedColor);
				}
				
			} else if (action == MotionEvent.ACTION_UP){
				
				notificationsButton.setBackgroundColor(transparentColor);
				backButton.setBackgroundColor(transparentColor);											
				homeButton.setBackgroundColor(transparentColor);
				recentsButton.setBackgroundColor(transparentColor);
				
				// With a 500 ms timeout, a release at 300 ms performs the action, while one at 800
				// ms saves the position instead.
				if (System.currentTimeMillis() < (pressTime + longPressTimeout) || locked) {
					if (vibrateOnAction) { ((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50); }
					// Roles are checked in this order, so a view holding two roles fires the first
					// one that matches.
					if (v == notificationsButton) { service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS); }
					else if (v == backButton) { service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK); }
					else if (v == homeButton) { service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME); }
					else if (v == recentsButton) { service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS); }
				} else {
					// Both coordinates are saved, but updateLayout() reads back only landscape y
					// and portrait x.
					if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
						prefs.setLandscapePosition(posX, posY);
						
					} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
						prefs.setPortraitPosition(posX, posY);
					}
				}
			} else {
				// Any other action, such as ACTION_CANCEL, only clears the highlights.
				notificationsButton.setBackgroundColor(transparentColor);
				backButton.setBackgroundColor(transparentColor);
				homeButton.setBackgroundColor(transparentColor);
				recentsButton.setBackgroundColor(transparentColor);
			}
			
		} catch (Exception ex) {
			
		}
		return true;
	}

	/**
	 * Tears the bar down and unregisters, so preference changes no longer start it.
	 */
	public void destroy() {
		try {
			stop();
			prefs.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
		} catch (Exception ex) {
			
		}
	}

	/**
	 * Does nothing unless the bar is active and not yet enabled, so repeated calls do not create
	 * duplicate windows.
	 */
	public void start() {
		try {
			
			if (!prefs.isActive()) return;
		
			if (!enabled) {
				// The views must exist before updateLayout() can add them to the window manager.
				createViews();
				updateLayout();
				enabled = true;
			}
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Removes the overlay and the visibility helper window. rootView is dropped only if it was
	 * attached, and enabled always ends false even after a failure, so start() can run again.
	 */
	public void stop() {
		try {
			if (attached) {
				try {
					windowManager.removeView(rootView);
				} catch (Exception ex) {}
				rootView = null;
				attached = false;
			}
		
			if (widgetAttached) {
				windowManager.removeView(widgetView);
				widgetAttached = false;
			}
			
			if (navBarVisibilityView != null) {
				try {
					navBarVisibilityView.detach();
				} catch (Exception ex) {}
				// Clearing the listener stops late visibility callbacks from reaching this
				// controller.
				navBarVisibilityView.setNavVisibilityListener(null);
			}
		} catch (Exception ex) {
		
		} 
		navBarVisibilityView = null;
		enabled = false;
	}
}
