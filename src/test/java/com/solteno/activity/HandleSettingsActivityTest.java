/*
 * Tests the handle settings screen: each control writes its preference as soon as it changes, and
 * the screen tells ControlCenterService what to preview by starting it with an action. The first
 * test follows that from setup through the position radios, size bar and colour bar to pause. The
 * second makes the display report a navigation bar and walks the hide-on-keyboard switch through
 * the overlay permission request.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.Qualavio.controlcenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandleSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(app);

    /** Position, size and colour are stored as they change; the service previews them while the screen is open. */
    @Test
    public void controlsStoreSettingsAndDrivePreview() {
        ActivityController<HandleSettingsActivity> controller = Robolectric.buildActivity(HandleSettingsActivity.class).setup();
        HandleSettingsActivity activity = controller.get();
        // After setup the position reads 3 and the service was started with ACTION_DO_SETTINGS;
        // started services are cleared so later reads see only later starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs.getInt("position", -1));
        assertEquals("ACTION_DO_SETTINGS", shadowOf(app).getNextStartedService().getAction());
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.radio_left).performClick();
        assertEquals(1, prefs.getInt("position", -1));
        ((SeekBar) activity.findViewById(R.id.seekbar_action_view_size)).setProgress(150);
        assertEquals(150, prefs.getInt("action_view_size", -1));

        View colors = activity.findViewById(R.id.seekBar_color);
        long t = SystemClock.uptimeMillis();
        // A tap at the top of the colour bar gives black at alpha 145 and starts a colour update.
        colors.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 1, 0));
        colors.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 1, 0));
        assertEquals(Color.BLACK, prefs.getInt("action_view_color_choice", 0));
        assertEquals(145, prefs.getInt("action_view_alpha_choice", 0));
        assertEquals("ACTION_FORCE_UPDATE_COLOR", shadowOf(app).getNextStartedService().getAction());
        // A press on the bar's bottom row gives alpha 0, against 145 at the top.
        colors.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, colors.getHeight() - 1, 0));
        assertEquals(0, prefs.getInt("action_view_alpha_choice", -1));

        // Pausing ends the preview with ACTION_CANCEL_SETTINGS; afterwards the stored colour
        // position reads 0, both touches having been at x 0.
        controller.pause();
        assertEquals("ACTION_CANCEL_SETTINGS", shadowOf(app).getNextStartedService().getAction());
        assertEquals(0, prefs.getInt("action_view_color_position", -1));
    }

    /** With a navigation bar the default edge is the right one and hide-on-keyboard is offered: it needs the overlay permission, asked for in this task so the answer comes back, and locks the overlay switch. */
    @Test
    public void navigationBarOffersHideOnKeyboard() {
        // A real height of 5000 pixels makes the display taller than its usable area, which the
        // screen takes as a navigation bar; the default position becomes 2 instead of 3.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(5000);
        HandleSettingsActivity activity = Robolectric.buildActivity(HandleSettingsActivity.class).setup().get();
        assertEquals(2, prefs.getInt("position", -1));
        CompoundButton hide = activity.findViewById(R.id.hide_on_keyboard);
        assertEquals(View.VISIBLE, hide.getVisibility());

        hide.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(999, request.requestCode);
        assertEquals(0, request.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Refusing the permission leaves the switch off and stores false.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(hide.isChecked());
        assertFalse(prefs.getBoolean("hide_on_keyboard", true));

        // Once overlays are allowed the switch turns on without a request, and the overlay switch
        // is disabled.
        ShadowSettings.setCanDrawOverlays(true);
        hide.performClick();
        assertTrue(prefs.getBoolean("hide_on_keyboard", false));
        assertFalse(activity.findViewById(R.id.switch_overlay).isEnabled());
    }
}
