/*
 * Settings screen for an on-screen navigation bar. onCreateView reads every value from
 * NavibarPrefs into its control, then attaches this fragment or helper objects as listeners, which
 * write each change back and mostly ask MainActivity to redraw the bar. Turning the bar on is
 * gated first on overlay permission and then on the accessibility service, and onResume repeats
 * those checks when the user comes back from a settings screen. The four bar buttons are sorted by
 * their stored order and shown in a drag list, and each drop rewrites all four order keys. The
 * activity and settings fields are set in onCreateView, and every listener and onResume relies on
 * them.
 */
package com.appspot.app58us.backkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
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
import app.backkey.util.NavibarPrefs;
import app.backkey.util.ResourceSpinnerAdapter;

/**
 * One object acts as the shared listener for switches, checkboxes, color swatches and seek bars,
 * and each callback dispatches on the view's id or identity.
 */
public class NavibarFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Cast from getActivity() in onCreateView, so the hosting activity must be a MainActivity or
     * the cast throws.
     */
    private MainActivity activity;
    private Switch widgetSwitch;
    private Switch activeSwitch;

    /**
     * Created in onCreateView and used by every callback below as the single place where settings
     * are read and written.
     */
    private NavibarPrefs settings;

    /**
     * onClick compares the clicked view to these fields by reference to decide which color setting
     * to edit.
     */
    private ColorView touchColorButton, buttonColorButton, buttonBackgroundButton;
    private Spinner buttonTypeSpinner;

    /**
     * One row in the reorderable button list. key names the preference for the enabled flag,
     * orderKey names the preference for its list position, and order is the position read at
     * creation, used only for the first sort.
     */
    class ButtonItem implements CompoundButton.OnCheckedChangeListener {
        String label;
        boolean enabled;
        String key;
        String orderKey;
        int order;

        ButtonItem(String label, boolean enabled, String key, String orderKey, int order) {
            this.label = label;
            this.enabled = enabled;
            this.key = key;
            this.orderKey = orderKey;
            this.order = order;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

            enabled = isChecked;

            // commit() writes synchronously. Only turning a button on triggers a bar refresh, so
            // unchecking saves the flag without calling updateNavibar.
            settings.edit().putBoolean(key, isChecked).commit();
            if (isChecked) {
                activity.updateNavibar();
            }
        }
    }

    /**
     * Binds ButtonItem rows to the drag list layout, using one text label and one checkbox per
     * row.
     */
    class ButtonItemAdapter extends ArrayAdapter<ButtonItem> {

        private int layoutRes;
        private List<ButtonItem> items;
        private LayoutInflater inflater;

        public ButtonItemAdapter(Context context, int layoutRes, List<ButtonItem> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as is, and only when there is none is a new one inflated.
            if (view == null) {
                view = inflater.inflate(layoutRes, null);
            }
            ButtonItem p = items.get(position);

            TextView textView = view.findViewById(R.id.textViewItem);
            textView.setText(p.label);

            CheckBox checkBox = view.findViewById(R.id.checkBoxItem);
            // A recycled row's checkbox can still carry the listener of the item it showed before.
            // Clearing the listener first keeps setChecked from firing that other item's handler
            // and writing this row's state into the wrong preference.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(p.enabled);
            // Each item is its own checkbox listener, so a toggle updates that item's enabled
            // field and key directly.
            checkBox.setOnCheckedChangeListener(p);

            return view;
        }
    }

    /**
     * Orders items ascending by their stored position. Collections.sort is stable, so items with
     * equal stored orders keep the order in which onCreateView added them.
     */
    class ButtonOrderComparator implements Comparator<ButtonItem> {

        @Override
        public int compare(ButtonItem a, ButtonItem b) {
            // Example: with a.order 2 and b.order 0 this returns 2, which sorts a after b.
            // Subtraction is used as the comparison result.
            return a.order - b.order;
        }
    }

    private ButtonItemAdapter buttonAdapter;

    /**
     * Applies a drag-and-drop move to the adapter and persists the new order of all rows.
     */
    class DropReorderListener implements DragDropListView.OnDropListener {

        @Override
        public void onDrop(int from, int to) {
            // Ignores a drop onto the same slot or any negative position, which leaves both the
            // list and the stored preferences unchanged.
            if (from == to || from < 0 || to < 0) {
                return;
            }
            ButtonItem button = buttonAdapter.getItem(from);
            // Removing before inserting shifts later rows up. Example: with [notifications, home,
            // back, recents], moving from 0 to 2 gives [home, back] plus recents after the
            // removal, then [home, back, notifications, recents] after the insert.
            buttonAdapter.remove(button);
            buttonAdapter.insert(button, to);

            SharedPreferences.Editor editor = settings.edit();
            // Writes indexes 0 through 3, which assumes the adapter holds exactly the four items
            // built in onCreateView. Each orderKey gets its new index, so the next sort in
            // onCreateView reproduces this order.
            for (int i = 0; i <= 3; i++) {
                ButtonItem item = buttonAdapter.getItem(i);
                editor.putInt(item.orderKey, i);
            }
            editor.commit();
        }
    }

    /**
     * Handles the widget flow. Request 1 returns a picked widget id, and request 2 returns a
     * configured widget id, which is then stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1: a widget was picked, request 2: the widget was configured
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The id defaults to -1 when the extra is absent.
                    int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
                    AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
                    // If the widget provider declares a configuration activity, it is launched
                    // with request 2. Otherwise this method calls itself as a successful request 2
                    // with the same data, so the id is stored at once.
                    if (appWidgetInfo.configure != null) {
                        Intent configureIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                                .setComponent(appWidgetInfo.configure)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        startActivityForResult(configureIntent, 2);
                    } else {
                        onActivityResult(2, Activity.RESULT_OK, data);
                    }
                    break;
                case 2:
                    int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    // Persists the final widget id only after configuration succeeds or is
                    // skipped.
                    settings.setAppWidgetId(appWidgetId);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            widgetSwitch.setChecked(false);
            if (requestCode == 1 || requestCode == 2) {
                if (data != null) {
                    int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    // On a cancelled pick or configuration, the allocated widget id is released
                    // through a host with id 1 so it is not left allocated. An id of -1 means none
                    // was returned, so nothing is deleted.
                    AppWidgetHost appWidgetHost = new AppWidgetHost(activity, 1);
                    if (appWidgetId != -1) {
                        appWidgetHost.deleteAppWidgetId(appWidgetId);
                    }
                }
            }
        }
    }

    /**
     * Asks the user to enable the accessibility service. The positive button opens the system
     * accessibility settings and starts a background check. The dialog cannot be dismissed by
     * other means, so the user must pick one of the two buttons.
     */
    private void showAccessibilityDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.notice));
        builder.setPositiveButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                dialog.dismiss();
                BackkeyUtils.startAccessibilityCheck(activity);
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Unchecking a checked switch fires onCheckedChanged, which clears active and
                // stops the bar. The explicit setActive(false) covers the case where the switch
                // was already off and no callback fires.
                activeSwitch.setChecked(false);
                settings.setActive(false);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same flow as the accessibility dialog, but it opens the overlay permission screen for this
     * package and starts the overlay check instead.
     */
    private void showOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.notice2));
        builder.setPositiveButton(getString(R.string.setting2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                startActivity(intent);
                dialog.dismiss();
                BackkeyUtils.startOverlayCheck(activity);
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                activeSwitch.setChecked(false);
                settings.setActive(false);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Builds the whole screen from stored settings. Each control gets its saved value before its
     * listener is attached, so restoring the state writes nothing and starts or stops nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = (MainActivity) getActivity();

        settings = new NavibarPrefs(this.activity);

        View view = inflater.inflate(R.layout.fragment_navibar, container, false);

        activeSwitch = (Switch) view.findViewById(R.id.switchActive);
        // A saved active flag is honored only if BackkeyUtils reports the bar ready. Otherwise the
        // flag is cleared so the switch and the stored setting agree.
        if (settings.isActive()) {
            if (!BackkeyUtils.isBackkeyReady(activity)) {
                activeSwitch.setChecked(false);
                settings.setActive(false);
            } else {
                activeSwitch.setChecked(true);
            }
        } else {
            activeSwitch.setChecked(false);
        }
        activeSwitch.setOnCheckedChangeListener(this);

        Switch vibrateSwitch = (Switch) view.findViewById(R.id.switchVibrate);
        vibrateSwitch.setChecked(settings.isVibrate());
        vibrateSwitch.setOnCheckedChangeListener(this);

        Switch lockPositionSwitch = view.findViewById(R.id.switchLockPosition);
        lockPositionSwitch.setChecked(settings.isLockPosition());
        lockPositionSwitch.setOnCheckedChangeListener(this);

        CheckBox checkBoxLandscape = view.findViewById(R.id.checkBoxTerminalLandscape);
        checkBoxLandscape.setChecked(settings.isTerminalLandscape());
        checkBoxLandscape.setOnCheckedChangeListener(this);

        CheckBox checkBoxPortrait = view.findViewById(R.id.checkBoxTerminalPortrait);
        checkBoxPortrait.setChecked(settings.isTerminalPortrait());
        checkBoxPortrait.setOnCheckedChangeListener(this);

        SeekBar seekBarLandscape = view.findViewById(R.id.seekBarButtonMarginLandscape);
        // Progress is set before the listener is attached, so restoring it does not write back to
        // the settings.
        seekBarLandscape.setProgress(settings.getButtonMarginLandscape());
        seekBarLandscape.setOnSeekBarChangeListener(this);

        SeekBar seekBarPortrait = view.findViewById(R.id.seekBarButtonMarginPortrait);
        seekBarPortrait.setProgress(settings.getButtonMarginPortrait());
        seekBarPortrait.setOnSeekBarChangeListener(this);

        // Each row pairs a label with its enabled key and order key. These keys must match those
        // used by ButtonItem.onCheckedChanged and DropReorderListener.
        List<ButtonItem> buttonItems = new ArrayList<>();
        buttonItems.add(new ButtonItem(getResources().getString(R.string.notifications_bar),
                settings.isNotifications(), "notifications", "notifications_order", settings.getNotificationsOrder()));
        buttonItems.add(new ButtonItem(getResources().getString(R.string.home_button),
                settings.isHome(), "home", "home_order", settings.getHomeOrder()));
        buttonItems.add(new ButtonItem(getResources().getString(R.string.back_button),
                settings.isBack(), "back", "back_order", settings.getBackOrder()));
        buttonItems.add(new ButtonItem(getResources().getString(R.string.recents_button),
                settings.isRecents(), "recents", "recents_order", settings.getRecentsOrder()));
        // Puts the rows into their saved order before the adapter is built, because the drop
        // listener later treats the adapter's positions as the order values.
        Collections.sort(buttonItems, new ButtonOrderComparator());

        ScrollView scrollView = view.findViewById(R.id.scrollView);

        buttonAdapter = new ButtonItemAdapter(activity, R.layout.drag_list, buttonItems);
        DragDropListView buttonListView = view.findViewById(R.id.list);
        buttonListView.setScrollView(scrollView);
        buttonListView.setAdapter(buttonAdapter);
        buttonListView.setOnDropListener(new DropReorderListener());
        buttonListView.fitHeightToContent();

        buttonTypeSpinner = view.findViewById(R.id.buttonTypeSpinner);
        buttonTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id){
                // Stores the selected entry's item id, not its list position.
                // getButtonTypePosition maps a stored value back to a position for setSelection.
                int buttonType = (int) parent.getSelectedItemId();
                settings.setButtonType(buttonType);
                activity.updateNavibar();
             }

            @Override
            public void onNothingSelected(AdapterView<?> parent){
            }
        });

        ArrayAdapter adapter = ResourceSpinnerAdapter.create(
                activity, getResources(), R.array.navibar_button_types);
        adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);

        buttonTypeSpinner.setAdapter(adapter);
        // Selects the saved button type after the adapter is set, since the selection needs the
        // entries to exist.
        buttonTypeSpinner.setSelection(getButtonTypePosition());

        touchColorButton = view.findViewById(R.id.touch_color);
        touchColorButton.setColor(settings.getTouchColor());
        touchColorButton.setOnClickListener(this);

        buttonColorButton = view.findViewById(R.id.button_color);
        buttonColorButton.setColor(settings.getButtonColor());
        buttonColorButton.setOnClickListener(this);

        buttonBackgroundButton = view.findViewById(R.id.button_background);
        buttonBackgroundButton.setColor(settings.getButtonBackground());
        buttonBackgroundButton.setOnClickListener(this);

        SeekBar buttonSize = view.findViewById(R.id.seekBarButtonSize);
        buttonSize.setProgress(settings.getButtonSize());
        buttonSize.setOnSeekBarChangeListener(this);

        SeekBar buttonPos = view.findViewById(R.id.seekBarButtonPosition);
        buttonPos.setProgress(settings.getButtonPosition());
        buttonPos.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops any permission check that a dialog started, because returning here means the
        // settings screen was left.
        BackkeyUtils.stopCheckServices(activity);

        // Uses the same checks in the same order as the active switch. Each failing check shows
        // one dialog and returns, so at most one dialog opens per resume and the bar starts only
        // when both pass.
        if (settings.isActive()) {
            if (!BackkeyUtils.canDrawOverlays(activity)) {
                showOverlayPermissionDialog();
                return;
            }
            if (!BackkeyUtils.isAccessibilityServiceEnabled(activity)) {
                showAccessibilityDialog();
                return;
            }
            BackkeyUtils.startNavibar(activity);
        }
    }

    // Maps the stored button type to its position in the spinner
    private int getButtonTypePosition() {
        int buttonType = settings.getButtonType();
        // Example: a stored type 2 maps to position 1, type 3 maps to position 2, and any other
        // value, including 1, maps to position 0.
        switch (buttonType) {
            case 2:
                return 1;
            case 3:
                return 2;
        }
        return 0;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        int id = button.getId();
        if (R.id.switchActive == id) {
            // The active flag is saved before the permission checks. If a dialog sends the user to
            // settings, onResume sees the flag and retries starting the bar.
            settings.setActive(isChecked);

            if (isChecked) {
                if (!BackkeyUtils.canDrawOverlays(activity)) {
                    showOverlayPermissionDialog();
                    return;
                }
                if (!BackkeyUtils.isAccessibilityServiceEnabled(activity)) {
                    showAccessibilityDialog();
                    return;
                }
                BackkeyUtils.startNavibar(activity);
            } else {
                // Turning the switch off stops the bar without any permission checks.
                BackkeyUtils.stopNavibar(activity);
            }
            return;
        } else if (R.id.switchVibrate == id) {
            settings.setVibrate(isChecked);
            // For the remaining toggles, the value is saved and then the bar is refreshed only
            // when it is turned on. Turning a toggle off, or any unknown id, returns before the
            // refresh at the end.
            if (!isChecked) {
                return;
            }
        } else if (R.id.switchLockPosition == id) {
            settings.setLockPosition(isChecked);
            if (!isChecked) {
                return;
            }
        } else if (R.id.checkBoxTerminalLandscape == id) {
            settings.setTerminalLandscape(isChecked);
            if (!isChecked) {
                return;
            }
        } else if (R.id.checkBoxTerminalPortrait == id) {
            settings.setTerminalPortrait(isChecked);
            if (!isChecked) {
                return;
            }
        } else {
            return;
        }
        activity.updateNavibar();
    }

    @Override
    public void onClick(View v) {
        // Each swatch opens a ColorPickerDialog seeded with its current stored color. A picked
        // color updates the swatch, the preference and the bar, in that order.
        ColorPickerDialog dialog;
        if (v == touchColorButton) {
            dialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    touchColorButton.setColor(color);
                    settings.setTouchColor(color);
                    activity.updateNavibar();
                }
            }, settings.getTouchColor());
        } else if (v == buttonColorButton) {
            dialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    buttonColorButton.setColor(color);
                    settings.setButtonColor(color);
                    activity.updateNavibar();
                }
            }, settings.getButtonColor());
        } else if (v == buttonBackgroundButton) {
            dialog = new ColorPickerDialog(activity, new ColorPickerDialog.OnColorPickedListener() {
                @Override
                public void onColorPicked(int color) {
                    buttonBackgroundButton.setColor(color);
                    settings.setButtonBackground(color);
                    activity.updateNavibar();
                }
            }, settings.getButtonBackground());
        } else {
            // A click on any other view returns here, so dialog is never shown unassigned.
            return;
        }
        dialog.show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar s){
    }

    @Override
    public void onStopTrackingTouch(SeekBar s){
    }

    /**
     * Saves every progress change, including programmatic ones, because fromUser is not checked.
     * Unlike the other handlers, it does not call updateNavibar.
     */
    @Override
    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
        int id = s.getId();
        if (R.id.seekBarButtonMarginLandscape == id) {
            settings.setButtonMarginLandscape(progress);
        } else if (R.id.seekBarButtonMarginPortrait == id) {
            settings.setButtonMarginPortrait(progress);
        } else if (R.id.seekBarButtonSize == id) {
            settings.setButtonSize(progress);
        } else if (R.id.seekBarButtonPosition == id) {
            settings.setButtonPosition(progress);
        }
    }
}
