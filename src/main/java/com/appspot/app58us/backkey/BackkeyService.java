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
     * Set at the end of onServiceConnected and cleared in onDestroy, so it is null while the
     * service is not connected.
     */
    private static BackkeyService instance;
    private BroadcastReceiver screenReceiver = null;
    private FloatingService coroutineWatcher = null;
    private NavibarController keyguardWatcher = null;

    /** The connected service, or null while it is not connected. */
    public static BackkeyService getInstance() {
        return instance;
    }

    /** The navigation-bar controller, or null on devices without a navigation bar. */
    public NavibarController getNavibarController() {
        return keyguardWatcher;
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
        } catch (Exception unused) {
        }
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onInterrupt() {
        try {
        } catch (Exception unused) {
        }
    }

    @Override // android.app.Service, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Either controller may be null before connection or after destroy, hence the checks.
        try {
            FloatingService coroutineWatcher = this.coroutineWatcher;
            if (coroutineWatcher != null) {
                coroutineWatcher.onConfigurationChanged(newConfig);
            }
            NavibarController navibarController = this.keyguardWatcher;
            if (navibarController != null) {
                navibarController.onConfigurationChanged(newConfig);
            }
        } catch (Exception unused) {
        }
    }

    @Override // android.accessibilityservice.AccessibilityService
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            Log.d("BackkeyService", "onServiceConnected START");
            // onServiceConnected may run again on the same instance. Existing controllers and the
            // receiver are torn down first, so none are left running or registered twice.
            FloatingService coroutineWatcher = this.coroutineWatcher;
            if (coroutineWatcher != null) {
                coroutineWatcher.onDestroy();
                this.coroutineWatcher = null;
            }
            this.coroutineWatcher = new FloatingService(this);
            this.coroutineWatcher.onStart();
            NavibarController navibarController = this.keyguardWatcher;
            if (navibarController != null) {
                navibarController.destroy();
                this.keyguardWatcher = null;
            }
            if (this.screenReceiver != null) {
                try {
                    // unregisterReceiver throws if the receiver is not registered; that failure is
                    // ignored so setup continues.
                    unregisterReceiver(this.screenReceiver);
                } catch (Exception unused) {
                }
                this.screenReceiver = null;
            }
            // A failure here only leaves the navigation-bar features off; instance is still set.
            try {
                // The navigation-bar controller and screen receiver exist only when
                // hasNavigationBar is true; otherwise keyguardWatcher stays null.
                if (BackkeyUtils.hasNavigationBar(this)) {
                    this.keyguardWatcher = new NavibarController(this);
                    // Starts immediately only when unlocked; otherwise the USER_PRESENT broadcast
                    // starts it later.
                    if (!((KeyguardManager) getSystemService("keyguard")).isKeyguardLocked()) {
                        NavibarController navibarController2 = this.keyguardWatcher;
                        if (navibarController2 != null) {
                            navibarController2.start();
                        }
                    }
                    // SCREEN_OFF is delivered only to receivers registered at runtime, so the
                    // filter is registered here.
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.USER_PRESENT");
                    filter.addAction("android.intent.action.SCREEN_OFF");
                    this.screenReceiver = new ScreenReceiver();
                    registerReceiver(this.screenReceiver, filter);
                }
            } catch (Exception unused2) {
            }
            instance = this;
            Log.d("BackkeyService", "onServiceConnected END");
        } catch (Exception unused3) {
        }
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.d("BackkeyService", "onDestroy START");
            // Each teardown step is caught separately so one failure does not skip the rest. The
            // fields are nulled either way.
            if (this.coroutineWatcher != null) {
                try {
                    this.coroutineWatcher.onDestroy();
                } catch (Exception unused) {
                }
                this.coroutineWatcher = null;
            }
            if (this.screenReceiver != null) {
                try {
                    unregisterReceiver(this.screenReceiver);
                } catch (Exception unused2) {
                }
                this.screenReceiver = null;
            }
            if (this.keyguardWatcher != null) {
                try {
                    this.keyguardWatcher.destroy();
                } catch (Exception unused3) {
                }
                this.keyguardWatcher = null;
            }
            instance = null;
            Log.d("BackkeyService", "onDestroy END");
        } catch (Exception unused4) {
        }
    }

    class ScreenReceiver extends BroadcastReceiver {
        ScreenReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            try {
                // SCREEN_OFF stops the navigation-bar controller, and USER_PRESENT, sent after
                // unlock, restarts it.
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    if (BackkeyService.this.keyguardWatcher != null) {
                        BackkeyService.this.keyguardWatcher.stop();
                    }
                } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                    if (BackkeyService.this.keyguardWatcher != null) {
                        BackkeyService.this.keyguardWatcher.start();
                    }
                }
            } catch (Exception unused) {
            }
        }
    }
}
