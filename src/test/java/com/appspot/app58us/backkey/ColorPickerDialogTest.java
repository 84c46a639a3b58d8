/*
 * Checks ColorPickerDialog on a plain activity. The value label shows the colour as #AARRGGBB.
 * Moving a channel's seek bar updates both the label and the ColorView preview. The callback fires
 * only on OK, and only when the colour differs from the starting one. Each round shows a fresh
 * dialog and reads it back through ShadowAlertDialog.
 */
package com.appspot.app58us.backkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    @Test
    public void previewsTheBarsAndReportsOnlyAChangedColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> picked = new ArrayList<>();
        new ColorPickerDialog(activity, picked::add, 0x80FF0000).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("#80FF0000", ((TextView) dialog.findViewById(R.id.ColorValue)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so that any callback posted by the click would already have
        // reached the list.
        ShadowLooper.idleMainLooper();
        assertTrue(picked.isEmpty());

        new ColorPickerDialog(activity, picked::add, 0x80FF0000).show();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.SeekBarBlue)).setProgress(0x20);
        ((SeekBar) dialog.findViewById(R.id.SeekBarAlpha)).setProgress(0);
        // Starting from 0x80FF0000, blue at 0x20 and alpha at 0 give 0x00FF0020, with red left
        // untouched.
        assertEquals("#00FF0020", ((TextView) dialog.findViewById(R.id.ColorValue)).getText().toString());
        assertEquals(0x00FF0020, ((ColorView) dialog.findViewById(R.id.ColorView)).getColor());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picked.isEmpty());

        new ColorPickerDialog(activity, picked::add, 0x80FF0000).show();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.SeekBarGreen)).setProgress(0x10);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Green at 0x10, with the other channels left at 0x80, 0xFF and 0x00, gives 0x80FF1000; it
        // is the only value reported across all three rounds.
        assertEquals(List.of(0x80FF1000), picked);
    }
}
