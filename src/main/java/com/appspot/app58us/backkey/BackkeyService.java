/*
 * Accessibility service whose connection lifetime owns a FloatingService and, when a navigation
 * bar is present, a NavibarController with a screen receiver. onServiceConnected tears down any
 * earlier helpers and receiver, builds fresh ones, and then publishes itself through getInstance;
 * onDestroy releases them in the same way and clears the instance. The receiver stops the
 * controller on screen-off and starts it again on ACTION_USER_PRESENT. Configuration changes go to
 * whichever helpers exist.
 */
package com.appspot.app58us.backkey;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.backkey.util.BackkeyUtils;
import app.backkey.util.NavibarController;

/**
 * Hosts FloatingService and, on devices with a navigation bar, a NavibarController that runs
 * only while the keyguard is unlocked.
 */
public class BackkeyService extends AccessibilityService {
    /**
     * Set at the end of onServiceConnected and cleared in onDestroy; read through getInstance.
     */
    private static BackkeyService instance;
    /**
     * Registered only on devices with a navigation bar; kept so it can be unregistered on
     * reconnect or destroy.
     */
    private BroadcastReceiver screenReceiver = null;
    private FloatingService floatingService = null;
    private NavibarController navibarController = null;

    /** The connected service, or null while it is not connected. */
    public static BackkeyService getInstance() {
        return instance;
    }

    /** The navigation-bar controller, or null on devices without a navigation bar. */
    public NavibarController getNavibarController() {
        return navibarController;
    }

    /**
     * Events and interrupts are ignored; all work happens in the connect, destroy and
     * configuration callbacks.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Either helper may be null before connection, after destroy, or (for the controller) with
        // no navigation bar; exceptions from them are swallowed.
        try {
            if (this.floatingService != null) {
                this.floatingService.onConfigurationChanged(newConfig);
            }
            if (this.navibarController != null) {
                this.navibarController.onConfigurationChanged(newConfig);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            Log.d("BackkeyService", "onServiceConnected START");
            // A repeated connect destroys the previous FloatingService first, so only one is live.
            if (this.floatingService != null) {
                this.floatingService.onDestroy();
                this.floatingService = null;
            }
            this.floatingService = new FloatingService(this);
            this.floatingService.onStart();
            // The old controller and receiver are released before the navigation-bar check, so
            // after a reconnect on a device without a bar both stay null.
            if (this.navibarController != null) {
                this.navibarController.destroy();
                this.navibarController = null;
            }
            if (this.screenReceiver != null) {
                try {
                    // unregisterReceiver throws if the receiver is not registered; that failure is
                    // ignored, and the field is cleared anyway.
                    unregisterReceiver(this.screenReceiver);
                } catch (Exception ignored) {
                }
                this.screenReceiver = null;
            }
            try {
                // The navigation-bar controller and screen receiver exist only when
                // hasNavigationBar is true; otherwise navibarController stays null.
                if (BackkeyUtils.hasNavigationBar(this)) {
                    this.navibarController = new NavibarController(this);
                    // If the keyguard is locked at connect time, the controller is created but not
                    // started; the ACTION_USER_PRESENT broadcast starts it later.
                    if (!((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked()) {
                        this.navibarController.start();
                    }
                    // USER_PRESENT arrives after the user unlocks and SCREEN_OFF when the display
                    // turns off; ScreenReceiver maps these to start and stop.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    this.screenReceiver = new ScreenReceiver();
                    registerReceiver(this.screenReceiver, filter);
                }
            } catch (Exception ignored) {
            }
            // Published only after setup; if the outer try fails earlier, instance keeps its
            // previous value.
            instance = this;
            Log.d("BackkeyService", "onServiceConnected END");
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.d("BackkeyService", "onDestroy START");
            // Each helper is released in its own try, so one failing teardown does not skip the
            // others or the instance reset.
            if (this.floatingService != null) {
                try {
                    this.floatingService.onDestroy();
                } catch (Exception ignored) {
                }
                this.floatingService = null;
            }
            if (this.screenReceiver != null) {
                try {
                    unregisterReceiver(this.screenReceiver);
                } catch (Exception ignored) {
                }
                this.screenReceiver = null;
            }
            if (this.navibarController != null) {
                try {
                    this.navibarController.destroy();
                } catch (Exception ignored) {
                }
                this.navibarController = null;
            }
            // Cleared so that getInstance returns null once the service is gone.
            instance = null;
            Log.d("BackkeyService", "onDestroy END");
        } catch (Exception ignored) {
        }
    }

    /**
     * Inner class so it reads the service's current navibarController at each broadcast; the null
     * checks cover a controller that is absent.
     */
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (BackkeyService.this.navibarController != null) {
                        BackkeyService.this.navibarController.stop();
                    }
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    if (BackkeyService.this.navibarController != null) {
                        BackkeyService.this.navibarController.start();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
