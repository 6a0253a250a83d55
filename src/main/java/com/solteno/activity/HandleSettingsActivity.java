/*
 * Settings screen for the control-center handle. On create it reads saved shared-preference values
 * into the position radio buttons, a size seek bar, a color bar and two switches. After that, each
 * user change is written straight back under keys such as "position", "action_view_size",
 * "overlay" and "hide_on_keyboard". Turning either switch on, on Android M or later without
 * overlay permission, opens the system permission screen instead; onActivityResult then settles
 * the stored value by checking the permission again for the matching request code.
 * ControlCenterService is told to enter settings mode on create and resume, to cancel it on pause,
 * and to refresh its color when the color bar is released.
 */
package com.solteno.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;
import com.solteno.customui.ColorSeekBar;
import com.solteno.service.ControlCenterService;

import unnamed.BaseLocaleActivity;
import unnamed.PreferenceUtils;

/**
 * Registers itself as the listener for the switches, the radio group, the size seek bar and the
 * color bar, so each handler below tells its sources apart by view id.
 */
public class HandleSettingsActivity extends BaseLocaleActivity implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ColorSeekBar.OnColorChangeListener {
    private String TAG = "HandleSettingsActivity";
    private Context context;
    private SharedPreferences preferences;

    // the 'id' use for radioButton  :(
    private final int positionTop = 0;
    /**
     * Stored as the "position" preference; onCreate maps the stored number back to a radio button.
     */
    private final int positionLeft = 1;
    private final int positionRight = 2;
    private final int positionBottom = 3;

    private RadioButton radioTop, radioLeft, radioRight, radioBottom;
    private AppCompatSeekBar actionViewSizeSeekBar;
    private ColorSeekBar colorSeekBar;
    private SwitchCompat overlaySwitch, hideOnKeyboardSwitch;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
     * switch asked for the overlay permission.
     */
    private final int overlayRequestCode = 888;
    private final int hideOnKeyboardRequestCode = 999;

    /**
     * Any exception from the read, such as a ClassCastException when the key holds another type,
     * yields defaultValue instead.
     */
    private int getIntPref(String prefName, int defaultValue){
        try {
            return preferences.getInt(prefName, defaultValue);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * Writes one boolean and swallows any failure, so a failed write silently keeps the old value.
     */
    private void setBooleanPref(String prefName, boolean prefValue){
        try {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean(prefName, prefValue);
            edit.apply();
            edit.commit();
        } catch (Throwable e) {
        }
    }

    /**
     * A missing key and a failed read both give false, so callers cannot tell an unset flag from
     * one stored as false.
     */
    private boolean getBooleanPref(String prefName){
        try {
            return preferences.getBoolean(prefName, false);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same pattern as setBooleanPref for ints; failures are dropped silently.
     */
    private void setIntPref(String prefName, int value){
        try {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(prefName, value);
            edit.apply();
            edit.commit();
        } catch (Throwable e) {
        }
    }

    /**
     * Sent from onCreate and again from every onResume; onPause sends the matching
     * ACTION_CANCEL_SETTINGS.
     */
    private void startSettingsService(){
        Intent serviceIntent = new Intent(context, ControlCenterService.class);
        serviceIntent.setAction("ACTION_DO_SETTINGS");
        startService(serviceIntent);
    }

    /**
     * Below API 23 (M) the permission check is skipped and this returns false, so callers store
     * the switch value directly.
     */
    private boolean needsOverlayPermission(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this);
    }

    /**
     * Compares the real display size, which counts system decorations, with the usable size from
     * getSize; a larger real height or width means a navigation bar takes that space. Example:
     * real height 1920 against usable 1794 gives true. When both sizes match, or below API 17, it
     * reads the framework boolean config_showNavigationBar instead. Any exception returns false.
     */
    private boolean hasNavigationBar(){
        try {
            boolean hasNavBar = false;
            Resources rs = getResources();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                WindowManager windowManager = getWindowManager();
                Display d = windowManager.getDefaultDisplay();
                Point realDisplaySize = new Point();
                Point displaySize = new Point();
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);
                realDisplaySize.x = realDisplayMetrics.widthPixels;
                realDisplaySize.y = realDisplayMetrics.heightPixels;
                d.getSize(displaySize);

                if (realDisplaySize.y > displaySize.y) {
                    hasNavBar = true;
                } else if (realDisplaySize.x > displaySize.x) {
                    hasNavBar = true;
                } else {
                    // Reached when the bar takes no space, for example when it is hidden, so the
                    // system setting decides.
                    int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
                    if (id > 0) {
                        hasNavBar = rs.getBoolean(id);
                    }
                }
            }else {
                // fall back to the system's navigation bar setting
                int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
                if(id > 0){
                    hasNavBar = rs.getBoolean(id);
                }
            }
            return hasNavBar;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Handles both switches by view id. Turning a switch off stores false at once. Turning it on
     * stores true only when overlay permission is already available; otherwise it opens the
     * permission screen and leaves the stored value to onActivityResult.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (compoundButton != null) {
            switch (compoundButton.getId()) {
                case R.id.hide_on_keyboard:
                    // Turning hide-on-keyboard off unlocks the overlay switch that was disabled
                    // while it was on.
                    if (!checked) {
                        setBooleanPref("hide_on_keyboard", false);
                        if(overlaySwitch != null){
                            overlaySwitch.setEnabled(true);
                        }
                    } else {
                        if(needsOverlayPermission()){
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                if(Settings.canDrawOverlays(this)){
                                    setBooleanPref("overlay", true);
                                    return;
                                }
                                try {
                                    // The "package:" URI opens this app's own entry on the overlay
                                    // permission screen.
                                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // hideOnKeyboardRequestCode routes the outcome to the
                                    // hide-on-keyboard branch of onActivityResult.
                                    startActivityForResult(intent, hideOnKeyboardRequestCode);
                                    overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                                } catch (Throwable e) {
                                }
                            }
                        }else{
                            // With permission present the flag is stored and the overlay switch is
                            // locked, so it cannot be changed while hide-on-keyboard is on.
                            setBooleanPref("hide_on_keyboard", true);
                            if(overlaySwitch != null) {
                                overlaySwitch.setEnabled(false);
                            }
                        }
                    }
                    break;

                case R.id.switch_overlay:
                    if (!checked) {
                        setBooleanPref("overlay", false);
                    } else {
                        if(needsOverlayPermission()){
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                if(Settings.canDrawOverlays(this)){
                                    setBooleanPref("overlay", true);
                                    return;
                                }

                                try {
                                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // overlayRequestCode routes the outcome to the overlay branch
                                    // of onActivityResult.
                                    startActivityForResult(intent, overlayRequestCode);
                                    overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                                } catch (Throwable e) {
                                }
                            }
                        }else{
                            setBooleanPref("overlay", true);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Maps each radio id to its position constant and stores it under "position". Unknown ids
     * store nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.radio_top:
                this.setIntPref("position", positionTop);
                break;
            case R.id.radio_left:
                this.setIntPref("position", positionLeft);
                break;
            case R.id.radio_right:
                this.setIntPref("position", positionRight);
                break;
            case R.id.radio_bottom:
                this.setIntPref("position", positionBottom);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_settings);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.handle_settings);
        }

        // The application context is used for preferences and service intents so neither holds on
        // to this activity.
        context = getApplicationContext();
        preferences = PreferenceUtils.getDefaultSharedPreferences(context);

        final RadioGroup radioGroup = findViewById(R.id.radio_group);
        radioTop = findViewById(R.id.radio_top);
        radioLeft = findViewById(R.id.radio_left);
        radioRight = findViewById(R.id.radio_right);
        radioBottom = findViewById(R.id.radio_bottom);

        actionViewSizeSeekBar = findViewById(R.id.seekbar_action_view_size);
        colorSeekBar = findViewById(R.id.seekBar_color);
        overlaySwitch = findViewById(R.id.switch_overlay);
        hideOnKeyboardSwitch = findViewById(R.id.hide_on_keyboard);
        final TextView hideOnKeyboardText = findViewById(R.id.hide_on_keyboard_text);

        // Listeners are attached before the saved values are restored below, so each restore that
        // changes a widget also runs its change handler and writes the value back.
        actionViewSizeSeekBar.setOnSeekBarChangeListener(this);
        colorSeekBar.setOnColorChangeListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        overlaySwitch.setOnCheckedChangeListener(this);

        // The top position is hidden on Android O and later, and the overlay switch on 7.1 (N_MR1)
        // and later. Their stored values are still read and restored below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            radioTop.setVisibility(View.GONE);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
            overlaySwitch.setVisibility(View.GONE);
        }

        // check for navigation bar
        // use for get position if it's a first start
        // and set 'hide on keyboard' visible or not
        boolean haveNavBar = hasNavigationBar();
        // The hide-on-keyboard row is made visible and given a listener only when a navigation bar
        // is detected.
        if(haveNavBar){
            hideOnKeyboardSwitch.setVisibility(View.VISIBLE);
            hideOnKeyboardText.setVisibility(View.VISIBLE);
            hideOnKeyboardSwitch.setOnCheckedChangeListener(this);
        }

        if(radioTop != null && radioLeft != null && radioRight != null && radioBottom != null){
            // With no saved position, the default is right when a navigation bar exists and bottom
            // otherwise. Example: a fresh install on a device with on-screen keys gets
            // positionRight (2) and checks radioRight.
            switch(getIntPref("position", haveNavBar ? positionRight : positionBottom)){
                case positionTop:
                    radioTop.setChecked(true);
                    break;
                case positionLeft:
                    radioLeft.setChecked(true);
                    break;
                case positionRight:
                    radioRight.setChecked(true);
                    break;
                case positionBottom:
                    radioBottom.setChecked(true);
                    break;
                default:
                    break;
            }
        }

        if(actionViewSizeSeekBar != null){
            // Defaults to 100 when no size is stored; setProgress also calls onProgressChanged,
            // which stores the value.
            actionViewSizeSeekBar.setProgress(getIntPref("action_view_size", 100));
        }

        if(colorSeekBar != null){
            // Restores the bar positions that onPause saved, with fixed defaults on first run.
            colorSeekBar.setColorBarPosition(getIntPref("action_view_color_position", 110));
            colorSeekBar.setAlphaBarPosition(getIntPref("action_view_alpha_position", 145));
        }

        if(overlaySwitch != null){
            overlaySwitch.setChecked(getBooleanPref("overlay"));
            // The overlay switch stays locked while hide-on-keyboard is stored as on, matching the
            // state kept by the switch handlers and onActivityResult.
            overlaySwitch.setEnabled(!getBooleanPref("hide_on_keyboard"));
        }

        if(hideOnKeyboardSwitch != null){
            hideOnKeyboardSwitch.setChecked(getBooleanPref("hide_on_keyboard"));
        }

        startSettingsService();
    }

    @Override
    protected void onResume() {
        // Resends settings mode on every return to the screen, for example back from the
        // permission screen, because onPause cancelled it.
        startSettingsService();
        super.onResume();
    }

    /**
     * resultCode is ignored; the outcome is read from canDrawOverlays instead. A grant stores
     * true. A denial stores false and unchecks the switch; for hide-on-keyboard it also unlocks
     * the overlay switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case overlayRequestCode:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Settings.canDrawOverlays(this)){
                        setBooleanPref("overlay", true);
                        return;
                    }else{
                        setBooleanPref("overlay", false);
                        if(overlaySwitch != null){
                            overlaySwitch.setChecked(false);
                        }
                    }
                }
                break;

            case hideOnKeyboardRequestCode:
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Settings.canDrawOverlays(this)){
                        setBooleanPref("hide_on_keyboard", true);
                        if(overlaySwitch != null){
                            overlaySwitch.setEnabled(false);
                        }
                    }else{
                        setBooleanPref("hide_on_keyboard", false);
                        if(hideOnKeyboardSwitch != null){
                            hideOnKeyboardSwitch.setChecked(false);
                        }
                        if(overlaySwitch != null){
                            overlaySwitch.setEnabled(true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only the size seek bar is handled. Every progress step is stored whether or not it came from
     * the user, including the setProgress call in onCreate.
     */
    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if(seekBar != null){
            switch (seekBar.getId()) {
                case R.id.seekbar_action_view_size:
                    setIntPref("action_view_size", progress);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        
    }

    /**
     * Stores the chosen color and alpha on each change while dragging; the bar positions
     * themselves are saved only in onPause.
     */
    @Override
    public final void onColorChange(int alpha, int color) {
        try {
            setIntPref("action_view_color_choice", color);
            setIntPref("action_view_alpha_choice", alpha);
            
        } catch (Throwable e) {
        }
    }

    /**
     * Tells the service to redraw with the stored color once dragging ends.
     */
    @Override
    public final void onColorChangeFinished() {
        final Intent serviceIntent = new Intent(context, ControlCenterService.class);
        serviceIntent.setAction("ACTION_FORCE_UPDATE_COLOR");
        startService(serviceIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation in place of the default exit transition.
        overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action-bar Up arrow goes to the parent activity with the same slide-out animation as
        // back.
        if (menuItem.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the color and alpha bar positions so onCreate can restore them, then ends settings
     * mode in the service. A failure reading the bar skips only the save, and the service is still
     * told to cancel.
     */
    @Override
    protected void onPause() {
        try {
            setIntPref("action_view_color_position", colorSeekBar.getColorBarPosition());
            setIntPref("action_view_alpha_position", colorSeekBar.getAlphaBarPosition());
        } catch (Throwable th) {
        }

        final Intent serviceIntent = new Intent(context, ControlCenterService.class);
        serviceIntent.setAction("ACTION_CANCEL_SETTINGS");
        startService(serviceIntent);
        super.onPause();
    }
}
