package com.appspot.app58us.backkey;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Does for the tests and the launcher what Android does for the app. */
final class TestHost {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Process start: the manifest's startup provider, after the last test's singletons are dropped. */
    static void startProcess() throws Exception {
        for (String field : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            setStatic(WorkManagerImpl.class, field);
        }
        setStatic(AppInitializer.class, "sInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, app().getPackageName() + ".androidx-startup");
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** What the accessibility settings page does once the user has turned the service on. */
    static void enableAccessibilityService() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app(), BackkeyService.class));
        shadowOf((AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** What the system does once it has bound the enabled accessibility service, on a device with a navigation bar. */
    static BackkeyService connectService() throws Exception {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        BackkeyService service = Robolectric.setupService(BackkeyService.class);
        Method connected = BackkeyService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** The windows added on the display. */
    static List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** The added window that holds the view with this id, or null. */
    static View window(int id) {
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /** A touch at raw screen coordinates, as the system delivers it to an overlay. */
    static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
