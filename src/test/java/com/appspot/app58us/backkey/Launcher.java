package com.appspot.app58us.backkey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as Android would, with Robolectric as the host: the README's start command runs
 * it (mvn test -Dtest=Launcher); the normal test run leaves it out. It saves screenshots of the
 * main screen and of each overlay window under target/screenshots and prints their paths.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = TestHost.app();
        // Process start: the manifest's startup provider, which sets up WorkManager.
        TestHost.startProcess();
        // The user has allowed the overlay and enabled the accessibility service.
        ShadowSettings.setCanDrawOverlays(true);
        TestHost.enableAccessibilityService();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The system connects the accessibility service.
        TestHost.connectService();

        View content = activity.getWindow().getDecorView();
        save(content, "main");
        save(((ViewGroup) activity.findViewById(R.id.floating_container).findViewById(R.id.scrollView)).getChildAt(0), "floating-settings");
        save(((ViewGroup) activity.findViewById(R.id.navibar_container).findViewById(R.id.scrollView)).getChildAt(0), "navibar-settings");
        int n = 0;
        for (View window : TestHost.windows()) {
            if (window != content) {
                save(window, "overlay-" + (n++));
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
