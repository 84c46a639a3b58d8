/*
 * Background service that polls until the app may draw overlays, then opens MainActivity and stops
 * itself. The first check runs 500 ms after onCreate, and each failed check reposts the same
 * runnable 300 ms later. onDestroy removes any pending post. Below API 23 the first check stops
 * the service without opening anything.
 */
package com.appspot.app58us.backkey;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class CheckOverlayService extends Service {
    private Handler handler;
    private Runnable checkRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        checkRunnable = new OverlayChecker(this);
        handler = new Handler();
        handler.postDelayed(checkRunnable, 500);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    static class OverlayChecker implements Runnable {
        private final CheckOverlayService service;

        OverlayChecker(CheckOverlayService service) {
            this.service = service;
        }

        @Override
        public void run() {
            // Settings.canDrawOverlays exists only from API 23 (M); on older versions the service
            // just stops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(service)) {
                    Intent intent = new Intent(service, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(intent);
                    service.stopSelf();
                    Log.d("CheckOvRunner", "run END stopSelf");
                } else {
                    // Not granted yet, so check again in 300 ms. The chain ends only on a grant or
                    // when onDestroy removes the callback.
                    service.handler.postDelayed(service.checkRunnable, 300);
                }
            } else {
                service.stopSelf();
            }
        }
    }

}
