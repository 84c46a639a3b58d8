/*
 * Reads screen and navigation-bar sizes from the platform, and walks an accessibility node tree
 * for debugging. The size helpers are static and share no state. The navigation-bar helpers look
 * up framework resources by name in the "android" package through two private helpers, which
 * return false or 0 when a name is not found, so callers get 0 rather than an error.
 */
package com.appspot.app58us.backkey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.reflect.Method;

public class Utils {
  @SuppressLint("NewApi") 
  public static Point getRealSize(WindowManager wm) {
    Display display = wm.getDefaultDisplay();
    Point real = new Point(0, 0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealSize(real);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      // Hidden raw size getters, reached through reflection
      try {
        Method getRawWidth = Display.class.getMethod("getRawWidth");
        Method getRawHeight = Display.class.getMethod("getRawHeight");
        int width = (Integer) getRawWidth.invoke(display);
        int height = (Integer) getRawHeight.invoke(display);
        real.set(width, height);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return real;
  }

  /******************************** Begin software navigation bar ********************************/
  /**
   * API 19 and above always report no navigation bar; below that, a device with a
   * permanent menu key and no navigation bar height counts as having none.
   */
  public static boolean hasNaviBar(Context context) {
    // Below API 19 the default is true, so a device without a permanent menu key counts as having
    // a bar even when its height reads 0.
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      result = false;
    } else {
      if (ViewConfiguration.get(context).hasPermanentMenuKey()) {
        if (getNaviBarHeight(context) <= 0) {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Returns 0 below API 14, or when the framework setting says no navigation bar is shown.
   */
  public static int getNaviBarHeight(Context context) {
    int result = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      Resources res = context.getResources();
      if (getInternalBoolean("config_showNavigationBar")) {
        // Any orientation other than portrait, including undefined or square, takes the landscape
        // dimension.
        boolean portrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
          result = getInternalDimensionSize("navigation_bar_height");
        } else {  // 横屏
          result = getInternalDimensionSize("navigation_bar_height_landscape");
        }
      }
    }
    return result;
  }

  public static int getNaviBarWidth(Context context) {
    int result = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (getInternalBoolean("config_showNavigationBar")) {
        // Unlike the height, the width is read without checking orientation.
        result = getInternalDimensionSize("navigation_bar_width");
      }
    }
    return result;
  }

  private static boolean getInternalBoolean(String key) {
    // getIdentifier returns 0 for an unknown name, which this check turns into false.
    int resourceId = Resources.getSystem().getIdentifier(key, "bool", "android");
    return resourceId > 0 ? Resources.getSystem().getBoolean(resourceId) : false;
  }

  private static int getInternalDimensionSize(String key) {
    int result = 0;
    int resourceId = Resources.getSystem().getIdentifier(key, "dimen", "android");
    if (resourceId > 0) {
      result = Resources.getSystem().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /******************************** End software navigation bar ********************************/
  /**
   * Walks the node tree and logs every leaf node.
   */
  public void recycle(AccessibilityNodeInfo info) {
    if (info.getChildCount() == 0) {
      Log.i("", "child widget----------------------------" + info.getClassName());
      Log.i("", "Text：" + info.getText());
      Log.i("", "windowId:" + info.getWindowId());
      if ("android.widget.ImageButton".equals(info.getClassName())) {
      }
    } else {
      // Children reported as null are skipped, and the recursion goes as deep as the tree.
      for (int i = 0; i < info.getChildCount(); i++) {
        if (info.getChild(i) != null) {
          recycle(info.getChild(i));
        }
      }
    }
  }
}
