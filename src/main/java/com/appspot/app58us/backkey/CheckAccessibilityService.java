/*
 * Background service that polls until the app's accessibility service is enabled, then opens
 * MainActivity and stops itself. The first check runs 500 ms after onCreate, and each failed check
 * reposts the same runnable 300 ms later. onDestroy removes any pending post, so polling ends with
 * the service.
 */
package com.appspot.app58us.backkey;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import app.backkey.util.BackkeyUtils;

public class CheckAccessibilityService extends Service {
   private Handler handler;
   private Runnable checkRunnable;

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public void onCreate() {
      checkRunnable = new AccessibilityChecker(this);
      // Handler() binds to the creating thread's looper; onCreate runs on the main thread.
      handler = new Handler();
      handler.postDelayed(checkRunnable, 500);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // If the process is killed, the system does not recreate this service, so polling is not
      // resumed.
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy() {
      handler.removeCallbacks(checkRunnable);
      super.onDestroy();
   }

   static class AccessibilityChecker implements Runnable {
      private final CheckAccessibilityService service;

      AccessibilityChecker(CheckAccessibilityService service) {
         this.service = service;
      }

      @Override
      public void run() {
         if (BackkeyUtils.isAccessibilityServiceEnabled(service)) {
            Intent intent = new Intent(service, MainActivity.class);
            // NEW_TASK is required to start an activity from a Service context, which has no task
            // of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            service.stopSelf();
            Log.d("CheckAcRunner", "run END stopSelf");
            return;
         }
         service.handler.postDelayed(service.checkRunnable, 300);
      }

   }

}
