/*
 * Static helpers for the back-key feature. They check that overlay permission and the
 * accessibility service are both in place, and measure the screen and navigation bar: from window
 * metrics on API 30+ and from framework dimension resources on older versions. They also size an
 * adaptive banner and start or stop the check services, the periodic update job and the service's
 * navigation bar controller. The class holds no state, and startUpdateWorker and stopUpdateWorker
 * share one unique work name.
 */
package app.backkey.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityManager;

import com.appspot.app58us.backkey.BackkeyService;
import com.appspot.app58us.backkey.CheckAccessibilityService;
import com.appspot.app58us.backkey.CheckOverlayService;
import com.appspot.app58us.backkey.UpdateWorker;

import java.util.concurrent.TimeUnit;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.AdSize;

public class BackkeyUtils {
     /**
      * Scans every enabled accessibility service, whatever its feedback type, and returns true
      * only when one has exactly the fixed component ID; an empty list gives false.
      */
     public static boolean isAccessibilityServiceEnabled(Context context) {
         AccessibilityManager accessibilityManager =
                 (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
         for (AccessibilityServiceInfo enabledService :
                 accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
             if("com.appspot.app58us.backkey/.BackkeyService".equals(enabledService.getId()))
                 return true;
         }
        return false;
    }
    public static boolean isBackkeyReady(Context context){
        // Overlay permission is checked first, so the accessibility query is skipped when overlays
        // are not allowed.
        return canDrawOverlays(context) && isAccessibilityServiceEnabled(context);
    }
    public static boolean canDrawOverlays(Context context){
        // Before API 23 overlay permission is granted at install time and Settings.canDrawOverlays
        // does not exist, so older devices count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the window width from pixels to dp, truncating: 1080 px at density 2.625 gives
        // 411 dp, the width the anchored adaptive banner is built for.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
    private static int getSystemDimenPixels(String name){
        Resources resources = Resources.getSystem();
        // getIdentifier returns 0 when the framework has no dimen of that name, so callers get 0
        // for an unknown size.
        int id = resources.getIdentifier(name, "dimen", "android");
        if(id > 0) {
            return resources.getDimensionPixelSize(id);
        }else{
            return 0;
        }
    }
    public static int getNavigationBarHeight(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Insets insets = InsetsHelper.getInsets(windowInsets, WindowInsets.Type.navigationBars());
            // Only the bottom inset is read, so a bar docked at the left or right yields 0 here
            // and is measured by getNavigationBarWidth instead.
            return insets.bottom;
        }
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Before API 30 the framework's dimension for the current orientation is returned; it
        // gives the bar's nominal size, not whether a bar is shown.
        return isPortrait ? getSystemDimenPixels("navigation_bar_height") :
                getSystemDimenPixels("navigation_bar_height_landscape");
    }
    public static int getNavigationBarWidth(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Insets insets = InsetsHelper.getInsets(windowInsets, WindowInsets.Type.navigationBars());
            // A side bar occupies one edge only, so the larger of the left and right insets is its
            // width.
            return Math.max(insets.left, insets.right);
        }
        return getSystemDimenPixels("navigation_bar_width");
     }
    public static android.graphics.Point getScreenSize(WindowManager windowManager){
        android.graphics.Point point= new Point(0,0);
        // On API 30+ the size is the current window's bounds; before that getRealSize reports the
        // full display, including system decoration areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            point.x = bounds.width();
            point.y = bounds.height();
         }else{
            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(point);
        }
        return point;
    }
     public static boolean hasNavigationBar(Context context){
         // API 21 and below are always reported as having no navigation bar.
         if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
             return  false;
         }
         ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
         boolean hasMenuKey = viewConfiguration.hasPermanentMenuKey();
         if(hasMenuKey){
             // With a hardware menu key a soft bar may still be drawn, so any nonzero height or
             // width counts and both 0 gives false; without a menu key a bar is assumed.
             return  (getNavigationBarHeight(context) > 0 || getNavigationBarWidth(context) > 0);
         }
         return  true;
     }
    public static void startAccessibilityCheck(Context context){
        try {
            Intent checkService = new Intent(context, CheckAccessibilityService.class);
            // startService can throw, for instance when the app is in the background on API 26+;
            // the error is printed and the caller carries on.
            context.startService(checkService);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public static void startOverlayCheck(Context context){
        try {
            Intent checkService = new Intent(context, CheckOverlayService.class);
            context.startService(checkService);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public  static void startUpdateWorker(Context context){
        try {
            PeriodicWorkRequest request =
                    new PeriodicWorkRequest.Builder(UpdateWorker.class, 180L, TimeUnit.MINUTES)
                            .build();
            // REPLACE cancels any job already queued under this name and schedules the new one, so
            // each call restarts the 180-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("UpdateWorker", ExistingPeriodicWorkPolicy.REPLACE, request);
        }catch (Exception e){
            Log.d("Utils", "startWorker",e);
        }
    }
    public static void stopCheckServices(Context context){
        // Each service is stopped in its own try block, so a failure on the overlay check still
        // lets the accessibility check be stopped.
        try {
            Intent intent = new Intent(context, CheckOverlayService.class);
            context.stopService(intent);
        }catch(Exception e){
            Log.d("Utils", "stopCehckService:CheckOverlayService",e);
        }
        try {
            Intent intent = new Intent(context, CheckAccessibilityService.class);
            context.stopService(intent);
        }catch (Exception e){
            Log.d("Utils", "stopCehckService:CheckAccessibilityService",e);
        }
    }
    public static void startNavibar(Context context){
        // Does nothing while the service is not connected or the device has no navigation bar.
        BackkeyService service = BackkeyService.getInstance();
        if (service != null && service.getNavibarController() != null) {
            service.getNavibarController().start();
        }
    }
    public static void stopNavibar(Context context){
        BackkeyService service = BackkeyService.getInstance();
        // Like startNavibar, this is a no-op until the service instance and its controller exist.
        if (service != null && service.getNavibarController() != null) {
            service.getNavibarController().stop();
        }
    }
    public static void stopUpdateWorker(Context context){
        try {
            WorkManager.getInstance(context).cancelUniqueWork("UpdateWorker");
        }catch (Exception e){
            Log.d("Utils", "stopWorker", e);
        }
    }

}
