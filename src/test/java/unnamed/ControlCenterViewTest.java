/*
 * Tests the control panel in the form the service shows it: built with the app theme and the
 * argument 3, and attached to a window. The tests cover sliders that write brightness and volume
 * and open expanded panels, quick toggles, fallbacks to settings or permission screens, the
 * flashlight and strobe, launcher slots chosen by the favourites preference, and the spring-back
 * after a pull. show() resets the preference store, counts self-dismissals through the back-key
 * listener, attaches the panel and drains the main looper. click() waits two seconds for delayed
 * actions. dragToTop drains every looper, because slider writes run on a worker thread.
 */
package unnamed;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.ChooseCalculatorSettings;
import com.solteno.activity.ChooseCameraSettings;
import com.solteno.activity.ChooseClockSettings;
import com.solteno.activity.ChooseCustomActionSettings;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.view.CalculatorActionView;
import com.solteno.view.CameraActionView;
import com.solteno.view.ClockActionView;
import com.solteno.view.FlashActionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The panel as the service builds it: themed, at the bottom edge, in a window. */
@RunWith(RobolectricTestRunner.class)
public class ControlCenterViewTest {
    /**
     * Joins the entries of the favourites string that
     * launcherSlotsStartTheStoredAppOrTheDefaultAndPickers writes.
     */
    private static final String SEPARATOR = "\u201a\u2017\u201a";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Counts onBackKeyDismissed calls; the tests expect one for each time the panel hides itself
     * to open another screen.
     */
    private int dismissed;

    private ControlCenterView show() {
        // Drops the cached preference store so preferences committed before show() are read when
        // the panel is built.
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        ControlCenterView panel = new ControlCenterView(new ContextThemeWrapper(app, R.style.AppTheme), 3);
        panel.setOnBackKeyPressListener(new ControlCenterView.BackKeyListener() {
            public void onBackKeyPressed() {}
            public void onBackKeyHidden() {}
            public void onBackKeyDismissed() { dismissed++; }
        });
        // Attaching the panel gives its views real sizes, which the drag helpers use to place
        // touches; idling runs the work posted during the attach.
        app.getSystemService(WindowManager.class).addView(panel, new WindowManager.LayoutParams());
        shadowOf(getMainLooper()).idle();
        return panel;
    }

    private static void touch(View view, int action, float y) {
        // Touches are sent at x = 10, at the given y, and are dispatched synchronously.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Drags a slider from its middle to its top, then lets the worker thread run. */
    private static void dragToTop(View bar, boolean release) {
        // The finger goes down at half height and moves to y = 0; the value follows the finger's
        // position, so this drives the slider to its maximum.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        if (release) {
            touch(bar, MotionEvent.ACTION_UP, 0);
        }
        // Both the worker and the main thread are drained, so any settings write the drag started
        // has finished before the caller asserts.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private void click(View panel, int id) {
        panel.findViewById(id).performClick();
        // Two seconds covers the delayed apply of the toggles and any other work posted after the
        // tap.
        shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    @Test
    public void slidersSetBrightnessAndVolumeAndOpenTheirPanels() throws Exception {
        // A known starting value lets the test check that the slider shows the stored brightness
        // before it is dragged.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        ControlCenterView panel = show();
        assertEquals(100, ((ProgressBar) panel.findViewById(R.id.seekbar_brightness)).getProgress());
        dragToTop(panel.findViewById(R.id.seekbar_brightness), true);
        // The top of the slider maps to 255, and the mode is written as 0, manual brightness, so
        // dragging the slider turns automatic brightness off.
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        // Releasing a drag on the small slider opens the expanded brightness panel in place of the
        // main layout.
        assertNotNull(panel.findViewById(R.id.layout_brightness_expanded));
        assertEquals(View.GONE, panel.mainLayout.getVisibility());
        // the expanded panel's own slider, then a tap outside closes it
        touch(panel.findViewById(R.id.seekbar_brightness_expanded), MotionEvent.ACTION_DOWN, 0);
        touch(panel.findViewById(R.id.seekbar_brightness_expanded), MotionEvent.ACTION_MOVE,
                panel.findViewById(R.id.seekbar_brightness_expanded).getHeight() / 2f);
        // Moving the finger to half height gives 128, which is half of 255 rounded up; where the
        // finger went down does not matter.
        assertEquals(128, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        panel.performClick();
        // A tap on the panel outside the expanded view removes that view from the hierarchy and
        // shows the main layout again.
        assertNull(panel.findViewById(R.id.layout_brightness_expanded));
        assertEquals(View.VISIBLE, panel.mainLayout.getVisibility());

        AudioManager audio = app.getSystemService(AudioManager.class);
        dragToTop(panel.findViewById(R.id.seekbar_volume), true);
        // The volume slider drives the music stream; its top gives that stream's maximum, and the
        // release opens the sound-mode panel.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotNull(panel.findViewById(R.id.layout_sound_mode_expanded));
        dragToTop(panel.findViewById(R.id.seekbar_audio_ringtone_expanded), true);
        // The ringtone slider in the expanded panel sets the ring stream, separately from the
        // music stream.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void togglesSwitchTheirSettings() throws Exception {
        // Changing the ringer mode to silent needs notification-policy access, so the test grants
        // it first.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        boolean wifiOn = wifi.isWifiEnabled();
        // Initial states are read first so the assertions expect a flip whatever the environment's
        // defaults are.
        boolean sync = ContentResolver.getMasterSyncAutomatically();
        ControlCenterView panel = show();
        // one at a time: the four toggles share one static handler for their delayed apply
        click(panel, R.id.wifi_action);
        // The toast carries a custom view, and its text names the state the tap turned Wi-Fi to.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(app.getString(wifiOn ? R.string.wifi_off : R.string.wifi_on), toast.getText().toString());
        click(panel, R.id.bluetooth_action);
        click(panel, R.id.sync_action);
        click(panel, R.id.action_rotate);
        click(panel, R.id.action_silent);
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(!sync, ContentResolver.getMasterSyncAutomatically());
        // A value of 1 means auto-rotate is on.
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(AudioManager.RINGER_MODE_SILENT, app.getSystemService(AudioManager.class).getRingerMode());

        panel.findViewById(R.id.action_time_out).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.screen_timeout_layout).getVisibility());
        panel.findViewById(R.id.time_out_10m).performClick();
        // The 10-minute option writes 600000 ms, which is 10 × 60 × 1000.
        assertEquals(600000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(View.VISIBLE, panel.mainLayout.getVisibility());
    }

    /** The ringer silenced elsewhere while the panel was away: one tap turns silence off. */
    @Test
    public void silentToggleFollowsTheRingerSetWhileThePanelWasAway() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        ControlCenterView panel = show();
        // The ringer is silenced while the panel is detached, so the panel can only learn of it
        // when it is attached again.
        app.getSystemService(WindowManager.class).removeView(panel);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.getSystemService(WindowManager.class).addView(panel, new WindowManager.LayoutParams());
        shadowOf(getMainLooper()).idle();
        click(panel, R.id.action_silent);
        // The tap restores the normal ringer rather than applying silent again, so the toggle went
        // by the state read at reattach.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void wifiRefusedByThePlatformOpensWifiSettings() {
        // When the platform refuses to change Wi-Fi, the tap opens the Wi-Fi settings screen
        // instead.
        shadowOf(app.getSystemService(WifiManager.class)).setWifiModifiable(false);
        click(show(), R.id.wifi_action);
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void airplaneOnlyOpensItsSettingsAndHides() {
        ControlCenterView panel = show();
        panel.findViewById(R.id.airplane_action).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.AIRPLANE_MODE_SETTINGS", intent.getAction());
        // The intent carries only FLAG_ACTIVITY_NEW_TASK, which an activity started from a
        // non-activity context needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        // The airplane setting itself is left unchanged, at its default of 0.
        assertEquals(0, Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0));
        assertEquals(1, dismissed);
    }

    @Test
    public void withoutWriteSettingsThePanelAsksForItAndHides() {
        // With the WRITE_SETTINGS operation set to errored, the app cannot write system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // showing the brightness slider's value does not ask; dragging it does
        ControlCenterView panel = show();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The drag is not released, yet it is enough for the panel to hide and ask for the
        // permission.
        dragToTop(panel.findViewById(R.id.seekbar_brightness), false);
        assertEquals(1, dismissed);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("EXTRA_SETTINGS_PERMISSION", intent.getAction());
        click(panel, R.id.action_rotate);
        // A result of -1 means the rotation setting was never written; the toggle asks for the
        // permission again and hides a second time.
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, -1));
        assertEquals("EXTRA_SETTINGS_PERMISSION", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(2, dismissed);
    }

    @Test
    public void flashlightSlotTogglesTheTorchAndOpensTheStrobe() {
        // AsyncTasks run inline, so a torch change has already happened when click() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Camera permission, the flash feature and camera "0" together give the flashlight a torch
        // to switch on and off.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ControlCenterView panel = show();
        // With no favourites stored, slot 1 is the flashlight, as favouritesListPicksTheSlots
        // shows.
        click(panel, R.id.control_1);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        click(panel, R.id.control_1);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        // A long press opens the expanded flash panel in place of the main layout.
        panel.findViewById(R.id.control_1).performLongClick();
        assertNotNull(panel.findViewById(R.id.layout_flash_expanded));
        assertEquals(View.GONE, panel.mainLayout.getVisibility());
        // once the panel has faded in, its switch starts the strobe, which lights the torch first
        // (frames now come only as the clock moves)
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ShadowChoreographer.setPaused(true);
        panel.findViewById(R.id.flash_on_off_expanded).performClick();
        // Fifty milliseconds of clock time is enough for the strobe's first step to light the
        // torch.
        shadowOf(getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // closing the panel mid-strobe stops the strobe and puts the torch out
        panel.performClick();
        // After the panel closes, a second of idling lets the close finish; the torch is then off.
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void launcherSlotsStartTheStoredAppOrTheDefaultAndPickers() {
        String app1 = "com.example.app";
        ComponentName main = new ComponentName(app1, app1 + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // There are four entries: the clock, calculator and camera slot ids, then a plain package
        // name. clock_application makes the clock slot launch the registered app.
        PreferenceUtils.getDefaultSharedPreferences(app).edit()
                .putString("favorite_action_choose", "com.Qualavio.controlcenter.control_clock" + SEPARATOR
                        + "com.Qualavio.controlcenter.control_calculator" + SEPARATOR
                        + "com.Qualavio.controlcenter.control_camera" + SEPARATOR + app1)
                .putString("clock_application", app1).commit();
        ControlCenterView panel = show();
        click(panel, R.id.control_1);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        click(panel, R.id.control_2);
        // The calculator slot has no stored app, so it falls back to an intent in the calculator
        // category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_APP_CALCULATOR));
        click(panel, R.id.control_3);
        // The camera slot, also with no stored app, falls back to the still-image camera action.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
        click(panel, R.id.control_4);
        // A package entry launches that package's launcher activity.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        int[] slots = {R.id.control_1, R.id.control_2, R.id.control_3};
        Class<?>[] pickers = {ChooseClockSettings.class, ChooseCalculatorSettings.class, ChooseCameraSettings.class};
        // A long press on each of the first three slots opens that slot type's picker.
        for (int i = 0; i < 3; i++) {
            panel.findViewById(slots[i]).performLongClick();
            assertEquals(pickers[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The slots' own listeners, as their layouts make them: no panel around them. */
    @Test
    public void slotsOwnLongPressOpensOnlyThePickerAndAnUnchosenAppSlotTheChooser() {
        // There is no show() here, so the store reset is done directly.
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        int[] stubs = {R.layout.clock_action_view_stub, R.layout.calculator_action_view_stub, R.layout.custom_action_1_stub};
        Class<?>[] pickers = {ChooseClockSettings.class, ChooseCalculatorSettings.class, ChooseCustomActionSettings.class};
        for (int i = 0; i < 3; i++) {
            FrameLayout window = new FrameLayout(app);
            // Each slot is inflated from its stub layout on its own and placed in its own window.
            View slot = inflater.inflate(stubs[i], window, false);
            slot.setTag("0"); // the app slot's index, as the panel sets it
            window.addView(slot);
            // Attaching the window lets the view's press timing run, which a long press needs.
            app.getSystemService(WindowManager.class).addView(window, new WindowManager.LayoutParams());
            shadowOf(getMainLooper()).idle();
            touch(slot, MotionEvent.ACTION_DOWN, 1);
            // the clock and calculator are long-pressed; the app slot, with no app chosen yet, tapped
            shadowOf(getMainLooper()).idleFor(i < 2 ? 1 : 0, TimeUnit.SECONDS);
            touch(slot, MotionEvent.ACTION_UP, 1);
            // The later idling lets any delayed start after the up event happen before the checks.
            shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            assertEquals(pickers[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Exactly one activity is started for each slot, so a long press only opens the picker
            // and does not also launch the app.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void favouritesListPicksTheSlots() {
        ControlCenterView panel = show();
        // With no favourites preference, slots 1 to 4 are the flashlight, clock, calculator and
        // camera, and there is no fifth slot.
        assertTrue(panel.findViewById(R.id.control_1) instanceof FlashActionView);
        assertTrue(panel.findViewById(R.id.control_2) instanceof ClockActionView);
        assertTrue(panel.findViewById(R.id.control_3) instanceof CalculatorActionView);
        assertTrue(panel.findViewById(R.id.control_4) instanceof CameraActionView);
        assertNull(panel.findViewById(R.id.control_5));
        PreferenceUtils.getDefaultSharedPreferences(app).edit().putString("favorite_action_choose", "").commit();
        // An empty favourites string removes the slots from the shown panel at once, without
        // show() being called again.
        assertNull(panel.findViewById(R.id.control_1));
    }

    @Test
    public void aShortPullSpringsBackToRest() {
        ControlCenterView panel = show();
        // The container is given the panel's own size before touches are sent.
        panel.setContainerSize(panel.getWidth(), panel.getHeight());
        // onTouch is called directly, with a pull from the bottom edge (y = panel height) up to y
        // = 100, then a release there.
        panel.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, panel.getHeight(), 0));
        panel.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100, 0));
        panel.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
        shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        // After five seconds the main layout's bottom sits at the panel's bottom edge: its y
        // equals the panel height minus the layout height.
        assertEquals(panel.getHeight() - panel.mainLayout.getHeight(), panel.mainLayout.getY(), 0f);
    }
}
