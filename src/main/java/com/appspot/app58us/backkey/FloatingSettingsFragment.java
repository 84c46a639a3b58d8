/*
 * Builds the settings screen for the floating button and writes every change straight into
 * FloatingPref. Each widget is first set from the stored value and only then gets its listener, so
 * loading the screen does not count as a user change. Most handlers then call
 * activity.applySettings, but only when an option is turned on or a color or spinner value
 * changes. Turning on the active switch, and each onResume while active, first checks overlay
 * permission and then the accessibility service. It shows one blocking dialog for the first one
 * missing and starts the update worker only when both are granted. A drag-and-drop list sets the
 * order of four buttons and saves each one's position as its order key.
 */
package com.appspot.app58us.backkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.backkey.util.BackkeyUtils;
import app.backkey.util.ResourceSpinnerAdapter;

/**
 * The Fragment for the floating button settings.
 */
public class FloatingSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private MainActivity activity;
    private FloatingPref settings;
    private Switch activeSwitch;
    private Spinner buttonTypeSpinner;

    // Maps the stored button type to its position in the spinner.
    private int buttonTypeIndex() {
        // Types 1 to 4 map to the same position; anything else, such as 0 or 7, falls back to
        // position 0.
        switch(settings.getButtonType()) {
          case 1: return 1;
          case 2: return 2;
          case 3: return 3;
          case 4: return 4;
        };
        return 0;
    }

    private ColorView buttonColorButton;
    private ColorView backgroundColorButton;
    private ColorView touchColorButton;

    private ColorView iconColorButton;
    private Spinner iconCloseSpinner;

    // Maps the stored icon close type to its position in the spinner.
    private int iconCloseIndex() {
        // Stored times 3, 5, 8 and 10 map to positions 1 to 4; any other value, such as 0, selects
        // position 0.
        switch (settings.getIconCloseTime()) {
            case 3 : return 1;
            case 5 : return 2;
            case 8 : return 3;
            case 10 : return 4;
        }
        return 0;
    }

    /**
     * One row of the button list: its label, its enabled state, the preference key for that state,
     * the preference key for its order, and its current order.
     */
    class ButtonItem implements CompoundButton.OnCheckedChangeListener {
        String label;
        boolean checked;
        String prefKey;
        String orderKey;
        int order;

        ButtonItem(String label, boolean checked, String prefKey, String orderKey, int order) {
            this.label = label;
            this.checked = checked;
            this.prefKey = prefKey;
            this.orderKey = orderKey;
            this.order = order;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            this.checked = isChecked;
            // Writes synchronously with commit; settings are applied only when a button is
            // enabled, so disabling one is just stored.
            settings.edit().putBoolean(prefKey, isChecked).commit();
            if(isChecked) {
                activity.applySettings();
            }
        }
    }

    class ButtonItemComparator implements Comparator<ButtonItem> {

        @Override
        public int compare(ButtonItem lhs, ButtonItem rhs) {
            // Sorts by ascending order, so stored orders 2, 0, 3, 1 list the items with order 0
            // first.
            return lhs.order - rhs.order;
        }
    }


    class ButtonItemAdapter extends ArrayAdapter<ButtonItem> {

        private List<ButtonItem> items;
        private int layoutRes;
        private LayoutInflater inflater;

        public ButtonItemAdapter(Context context, int layoutRes, List<ButtonItem> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one; otherwise it inflates a fresh one.
            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, null);
            }

            ButtonItem item = items.get(position);

            (( TextView) convertView.findViewById(R.id.textViewItem)).setText(item.label);

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxItem);
            // A recycled checkbox still carries the previous item's listener; detaching it first
            // stops setChecked from writing this row's state under another item's preference key.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.checked);
            checkBox.setOnCheckedChangeListener(item);

            return convertView;
        }
    }
    private ButtonItemAdapter itemAdapter;

    class ItemDropListener implements DragDropListView.OnDropListener {

        @Override
        public void onDrop(int fromPosition, int toPosition) {
            // Ignores drops onto the same row and negative positions, for example a release
            // outside the list.
            if ((fromPosition != toPosition) && (fromPosition >= 0) &&(toPosition >= 0)) {

                ButtonItem item = itemAdapter.getItem(fromPosition);
                itemAdapter.remove(item);
                itemAdapter.insert(item, toPosition);

                SharedPreferences.Editor editor = settings.edit();
                // Rewrites all four order keys from the new list positions. For example, dragging
                // from 3 to 0 turns Notifications, Home, Back, Recents into Recents,
                // Notifications, Home, Back, which are saved as orders 0, 1, 2, 3. The loop needs
                // the adapter to hold at least four items, which onCreateView provides.
                for(int n = 0; n <= 3; n++) {
                    ButtonItem i = itemAdapter.getItem(n);
                    editor.putInt(i.orderKey, n);
                }
                // Order changes are saved but applySettings is not called here.
                editor.commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        settings = new FloatingPref(activity);
        View rootView = inflater.inflate(R.layout.fragment_floating, container, false);

        activeSwitch = (Switch) rootView.findViewById(R.id.switchActive);
        // A stored active flag is trusted only when BackkeyUtils reports ready; otherwise the
        // switch shows off and the flag is cleared so the stored state matches.
        if (settings.isActive()) {
            if (BackkeyUtils.isBackkeyReady(activity)) {
                activeSwitch.setChecked(true);
            } else {
                activeSwitch.setChecked(false);
                settings.setActive(false);
            }
        } else {
            activeSwitch.setChecked(false);
        }
        // Attached after setChecked so the initial state does not run onCheckedChanged and start
        // or stop the worker.
        activeSwitch.setOnCheckedChangeListener(this);

        Switch switchVibrate = (Switch) rootView.findViewById(R.id.switchVibrate);
        switchVibrate.setChecked(settings.isVibrate());
        switchVibrate.setOnCheckedChangeListener(this);

        Switch switchLockPosition = (Switch) rootView.findViewById(R.id.switchLockPosition);
        switchLockPosition.setChecked(settings.isLockPotision());
        switchLockPosition.setOnCheckedChangeListener(this);

        RadioGroup radioGroupOrientation = (RadioGroup) rootView.findViewById(R.id.radio_button_group_orientation);
        radioGroupOrientation.check(settings.isButtonOrientation() ? R.id.radioButtonHorizontal : R.id.radioButtonVertical);
        radioGroupOrientation.setOnCheckedChangeListener(this);

        CheckBox checkBoxLandscape = (CheckBox) rootView.findViewById(R.id.checkBoxTerminalLandscape);
        checkBoxLandscape.setChecked(settings.isTerminalLandscape());
        checkBoxLandscape.setOnCheckedChangeListener(this);

        CheckBox checkBoxPortrait = (CheckBox) rootView.findViewById(R.id.checkBoxTerminalPortrait);
        checkBoxPortrait.setChecked(settings.isTerminalPortrait());
        checkBoxPortrait.setOnCheckedChangeListener(this);

        SeekBar seekBarButtonSize = (SeekBar) rootView.findViewById(R.id.seekBarButtonSize);
        seekBarButtonSize.setProgress(settings.getButtonSize());
        seekBarButtonSize.setOnSeekBarChangeListener(this);

        SeekBar seekBarButtonAlpha = (SeekBar) rootView.findViewById(R.id.seekBarButtonAlpha);
        seekBarButtonAlpha.setProgress(settings.getButtonAlpha());
        seekBarButtonAlpha.setOnSeekBarChangeListener(this);

        SeekBar seekBarButtonMargin = (SeekBar) rootView.findViewById(R.id.seekBarButtonMargin);
        seekBarButtonMargin.setProgress(settings.getButtonMargin());
        seekBarButtonMargin.setOnSeekBarChangeListener(this);

        List<ButtonItem> items = new ArrayList<ButtonItem>();
        items.add(new ButtonItem( getResources().getString(R.string.notifications_bar), settings.isNotifications(), FloatingPref.KEY_NOTIFICATIONS, FloatingPref.KEY_NOTIFICATIONS_ORDER, settings.getNotificationsOrder()));
        items.add(new ButtonItem( getResources().getString(R.string.home_button), settings.isHome(), FloatingPref.KEY_HOME, FloatingPref.KEY_HOME_ORDER, settings.getHomeOrder()));
        items.add(new ButtonItem( getResources().getString(R.string.back_button), settings.isBack(), FloatingPref.KEY_BACK, FloatingPref.KEY_BACK_ORDER, settings.getBackOrder()));
        items.add(new ButtonItem( getResources().getString(R.string.recents_button), settings.isRecents(), FloatingPref.KEY_RECENTS, FloatingPref.KEY_RECENTS_ORDER, settings.getRecentsOrder()));

        // Puts the four items into their saved order before the adapter is built, so list position
        // equals order.
        Collections.sort(items, new ButtonItemComparator());

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        itemAdapter = new ButtonItemAdapter(activity, R.layout.drag_list, items);

        DragDropListView listView = (DragDropListView) rootView.findViewById(R.id.list);
        listView.setScrollView(scrollView);
        listView.setAdapter(itemAdapter);
        listView.setOnDropListener(new ItemDropListener());
        // Sizes the list to its rows, since it sits inside the scroll view passed in above.
        listView.fitHeightToContent();

        Switch iconSwitch = (Switch) rootView.findViewById(R.id.switchIcon);
        iconSwitch.setChecked(settings.isIcon());
        iconSwitch.setOnCheckedChangeListener(this);

        SeekBar seekBarIconWidth = (SeekBar) rootView.findViewById(R.id.seekBarIconWidth);
        seekBarIconWidth.setProgress(settings.getIconWidth());
        seekBarIconWidth.setOnSeekBarChangeListener(this);

        SeekBar seekBarIconHeight = (SeekBar) rootView.findViewById(R.id.seekBarIconHeight);
        seekBarIconHeight.setProgress(settings.getIconHeight());
        seekBarIconHeight.setOnSeekBarChangeListener(this);

        iconColorButton = (ColorView) rootView.findViewById(R.id.colorButton);
        iconColorButton.setColor(settings.getIconColor());
        iconColorButton.setOnClickListener(this);

        iconCloseSpinner = (Spinner) rootView.findViewById(R.id.iconCloseSpinner);
        iconCloseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the selected item's id, not its position; iconCloseIndex turns that stored
                // value back into a position when the view is rebuilt.
                int closeType = (int) parent.getSelectedItemId();
                settings.setIconCloseTime(closeType);
                activity.applySettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ArrayAdapter iconCloseSpinnerAdapter =
                ResourceSpinnerAdapter.create(
                        activity,
                        getResources(),
                        R.array.iconCloseItems
                );
        iconCloseSpinnerAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        iconCloseSpinner.setAdapter(iconCloseSpinnerAdapter);
        // The listener is already attached, so when the spinner reports this selection it stores
        // the value again and applies settings.
        iconCloseSpinner.setSelection(iconCloseIndex());







        buttonTypeSpinner = (Spinner) rootView.findViewById(R.id.buttonTypeSpinner);
        buttonTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with the close spinner, the saved value is the item id; buttonTypeIndex maps
                // it back to a position.
                int buttonType = (int) parent.getSelectedItemId();
                settings.setButtonType(buttonType);
                activity.applySettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ArrayAdapter buttonTypeSpinnerAdapter =
            ResourceSpinnerAdapter.create(
                  activity,
                  getResources(),
                  R.array.floating_button_types
            );
        buttonTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        buttonTypeSpinner.setAdapter(buttonTypeSpinnerAdapter);
        buttonTypeSpinner.setSelection(buttonTypeIndex());

        backgroundColorButton = (ColorView) rootView.findViewById(R.id.button_background);
        backgroundColorButton.setColor(settings.getButtonBackground());
        backgroundColorButton.setOnClickListener(this);

        touchColorButton = (ColorView) rootView.findViewById(R.id.touch_color);
        touchColorButton.setColor(settings.getTouchColor());
        touchColorButton.setOnClickListener(this);

        buttonColorButton = (ColorView) rootView.findViewById(R.id.button_color);
        buttonColorButton.setColor(settings.getButtonColor());
        buttonColorButton.setOnClickListener(this);
        return rootView;
    }

 
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

  
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops the permission checks first, so they run only from a settings dialog until the
        // user comes back here.
        BackkeyUtils.stopCheckServices(activity);

        if(settings.isActive()) {
            // Overlay permission is checked before the accessibility service, so at most one
            // dialog appears per resume; the next resume checks the other one.
            if (!BackkeyUtils.canDrawOverlays(activity)) {
                showOverlayDialog();

                return;
            }
            if (!BackkeyUtils.isAccessibilityServiceEnabled(activity)) {
                showAccessibilityDialog();

                return;
            }

            BackkeyUtils.startUpdateWorker(activity);
        }
    }

    private void showAccessibilityDialog() {
        // The dialog cannot be cancelled, so the user must either open the accessibility settings
        // or turn the feature off.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setMessage(getString(R.string.notice));
        builder1.setPositiveButton(
                getString(R.string.setting),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        dialog.dismiss();
                        // Starts watching for the service after leaving for the system settings
                        // screen.
                        BackkeyUtils.startAccessibilityCheck(activity);
                    }
                });

        builder1.setNeutralButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The switch listener is attached, so this also runs onCheckedChanged with
                        // false, which stops the update worker.
                        activeSwitch.setChecked(false);
                        settings.setActive(false);
                    }
                });

        builder1.setCancelable(false);
        builder1.show();
    }

    private void showOverlayDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
        builder1.setMessage(getString(R.string.notice2));
        builder1.setPositiveButton(
                getString(R.string.setting2),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The package URI opens this app's own overlay permission screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        startActivity(intent);
                        dialog.dismiss();
                        BackkeyUtils.startOverlayCheck(activity);
                    }
                });
        builder1.setNeutralButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activeSwitch.setChecked(false);
                        settings.setActive(false);
                    }
                });
        builder1.setCancelable(false);
        builder1.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (R.id.switchActive == id) {
            if (isChecked) {
                // The active flag is saved before the permission checks, so onResume checks again
                // after the user returns from a settings screen.
                settings.setActive(true);

                if (!BackkeyUtils.canDrawOverlays(activity)) {
                    showOverlayDialog();
                    return;
                }

                if (!BackkeyUtils.isAccessibilityServiceEnabled(activity)) {
                    showAccessibilityDialog();
                    return;
                }

                // Reached only when both the overlay permission and the accessibility service are
                // in place.
                BackkeyUtils.startUpdateWorker(activity);
            } else {
                settings.setActive(false);
                BackkeyUtils.stopUpdateWorker(activity);
            }
            return;
        }
        if (R.id.switchVibrate == id) {
            settings.setVibrate(isChecked);
            // The value is always stored; applySettings runs only when the option is turned on,
            // and the same holds for the branches below.
            if(!isChecked) return;

        } else if (R.id.switchLockPosition == id) {
            settings.setLockPotision(isChecked);
            if(!isChecked) return;

        } else if (R.id.checkBoxTerminalLandscape == id) {
            settings.setTerminalLandscape(isChecked);
            if(!isChecked) return;

        } else if (R.id.checkBoxTerminalPortrait == id) {
            settings.setTerminalPortrait(isChecked);
            if(!isChecked) return;

        } else if (R.id.switchIcon == id) {
            settings.setIcon(isChecked);
            if(!isChecked) return;
            
        }else{
            // Ids not handled above change nothing.
            return;
        }
        activity.applySettings();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean isChecked;
        // Any id other than the two orientation buttons, such as -1 when the group is cleared, is
        // ignored.
        if (R.id.radioButtonHorizontal == checkedId) {
            isChecked = true;
        } else if (R.id.radioButtonVertical == checkedId) {
            isChecked = false;
        } else {
            return;
        }
        // True means horizontal; the change is stored without calling applySettings.
        settings.setButtonOrientation(isChecked);
    }


    @Override
    public void onClick(View view) {
        // Each branch seeds the dialog with that color's stored value, and its callback updates
        // the swatch, saves the color and applies settings.
        ColorPickerDialog colorPickerDialog = null;
        if(view == iconColorButton) {
            colorPickerDialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    iconColorButton.setColor(color);
                    settings.setIconColor(color);
                    activity.applySettings();
                }
            }, settings.getIconColor());
        } else if (view == backgroundColorButton) {
            colorPickerDialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    backgroundColorButton.setColor(color);
                    settings.setButtonBackground(color);
                    activity.applySettings();
                }
            }, settings.getButtonBackground());
        } else if (view == touchColorButton) {
            colorPickerDialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    touchColorButton.setColor(color);
                    settings.setTouchColor(color);
                    activity.applySettings();
                }
            }, settings.getTouchColor());
        } else if (view == buttonColorButton) {
            colorPickerDialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    buttonColorButton.setColor(color);
                    settings.setButtonColor(color);
                    activity.applySettings();
                }
            }, settings.getButtonColor());
        } else {
            // Any other view returns here, so show is reached only with a dialog created.
            return;
        }
        colorPickerDialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Saves on every change, including ones not made by the user, and never calls
        // applySettings. Listeners are attached after setProgress in onCreateView, so loading the
        // values does not write them back.
        int id = seekBar.getId();
        if (R.id.seekBarButtonSize == id) {
            settings.setButtonSize(progress);
        } else if (R.id.seekBarButtonAlpha == id) {
            settings.setButtonAlpha(progress);
        } else if (R.id.seekBarButtonMargin == id) {
            settings.setButtonMargin(progress);
        } else if (R.id.seekBarIconWidth == id) {
            settings.setIconWidth(progress);
        } else if (R.id.seekBarIconHeight == id) {
            settings.setIconHeight(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
