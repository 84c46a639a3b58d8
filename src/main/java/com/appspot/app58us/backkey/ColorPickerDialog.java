/*
 * Shows a dialog in which four seek bars set the alpha, red, green and blue parts of a color,
 * starting from the color passed in. Every bar move rebuilds the ARGB value, repaints the
 * ColorView preview and shows the value as hex text. When OK is pressed, the listener gets the
 * preview's color, but only if it differs from the starting color. Cancel and back just close the
 * dialog.
 */
package com.appspot.app58us.backkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Show color picker dialog.
 */
public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener {
    /**
     * The color the dialog opened with; OK compares against it to decide whether to notify the
     * listener.
     */
    private int initialColor;
    private TextView valueText;
    private ColorView colorView;
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;
    private SeekBar alphaSeekBar;
    private OnColorPickedListener listener;
    private AlertDialog.Builder dialogBuilder;

    public interface OnColorPickedListener {
        void onColorPicked(int color);
    }

    public ColorPickerDialog(Context context, OnColorPickedListener listener, int initialColor) {
        this.listener = listener;
        this.initialColor = initialColor;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.color_dialog, null);
        valueText = (TextView) view.findViewById(R.id.ColorValue);
        colorView = (ColorView) view.findViewById(R.id.ColorView);
        redSeekBar = (SeekBar) view.findViewById(R.id.SeekBarRed);
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar = (SeekBar) view.findViewById(R.id.SeekBarGreen);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar = (SeekBar) view.findViewById(R.id.SeekBarBlue);
        blueSeekBar.setOnSeekBarChangeListener(this);
        alphaSeekBar = (SeekBar) view.findViewById(R.id.SeekBarAlpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        // The listener is already attached, so each setProgress that changes a value runs
        // updatePreview while later bars still hold their old values.
        redSeekBar.setProgress(Color.red(this.initialColor));
        greenSeekBar.setProgress(Color.green(this.initialColor));
        blueSeekBar.setProgress(Color.blue(this.initialColor));
        alphaSeekBar.setProgress(Color.alpha(this.initialColor));

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.icon_color);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the preview color, not the bars, so it sends the last value updatePreview
                // stored.
                if (ColorPickerDialog.this.initialColor != ColorPickerDialog.this.colorView.getColor()) {
                    ColorPickerDialog.this.listener.onColorPicked(ColorPickerDialog.this.colorView.getColor());
                }
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do.
            }
        });
        dialogBuilder.setView(view);
        // Makes sure the preview and text match all four bars even if no setProgress call changed
        // a value and fired the listener.
        updatePreview();
    }

    private void updatePreview() {
        // Packs the bars into one ARGB int; for example alpha 128, red 255, green 0, blue 0 gives
        // 0x80FF0000, shown as "#80FF0000" because %08X pads to eight upper-case hex digits.
        int color = Color.argb(
            alphaSeekBar.getProgress(),
            redSeekBar.getProgress(),
            greenSeekBar.getProgress(),
            blueSeekBar.getProgress()
        );
        colorView.setColor(color);
        colorView.invalidate();
        valueText.setText(String.format("#%08X", color));
    }

    public void show() {
        // Builds and shows a new AlertDialog from the stored builder each time it is called.
        dialogBuilder.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }
}
