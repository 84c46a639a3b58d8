package com.appspot.app58us.backkey;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher: the floating-button settings screen above the navigation-bar settings screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * Makes the connected service redraw its floating button from the stored settings.
     */
    public void applySettings() {
        BackkeyService service = BackkeyService.getInstance();
        if (service != null) {
            service.onConfigurationChanged(service.getResources().getConfiguration());
        }
    }

    /**
     * Makes the connected service lay out its navigation bar again.
     */
    public void updateNavibar() {
        applySettings();
    }
}
