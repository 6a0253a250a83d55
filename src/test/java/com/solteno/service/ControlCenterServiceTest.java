/*
 * Robolectric tests for ControlCenterService, which shows an overlay handle window and, when the
 * handle is touched, a ControlCenterView panel. Tests start the service with an optional action
 * and read the overlay views from the shadow window manager in the order they were added. Some
 * edit preferences while the service runs to see the handle rebuilt or removed. setUp clears
 * PreferenceStoreFactory's static instance and allows overlay drawing, so no test inherits a store
 * or a refused permission from another.
 */
package com.solteno.service;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solteno.activity.ProjectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ControlCenterView;
import unnamed.PreferenceStoreFactory;
import unnamed.PreferenceUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlCenterServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Builds and creates the service, then sends one start command with the given action; null
     * sends an intent with no action. This uses startId 1, and later commands within a test use
     * higher ids.
     */
    private ServiceController<ControlCenterService> start(String action) {
        Intent intent = new Intent(app, ControlCenterService.class).setAction(action);
        return Robolectric.buildService(ControlCenterService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Overlay views currently added to the window manager, in order of addition; a removed window
     * drops out of the list.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    /**
     * A single-pointer event at the given x with y fixed at 100 and down time 0.
     */
    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0);
    }

    @Test
    public void handleAtStoredEdgeDragPullsPanelOutBackTakesItAway() {
        // Stored position 1 gives the handle LEFT gravity, and size 60 gives a window 12 wide and
        // 100 high. Alpha 200 is 0xC8, which combined with colour 0x123456 gives 0xC8123456.
        prefs.edit().putInt("position", 1).putInt("action_view_size", 60)
                .putInt("action_view_color_choice", 0x123456).putInt("action_view_alpha_choice", 200)
                .putString("preference_background", "1").commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        start(null);
        assertEquals(1, windows().size());
        View handle = windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) handle.getLayoutParams();
        assertEquals(Gravity.LEFT, params.gravity);
        assertEquals(12, params.width);
        assertEquals(100, params.height);
        assertEquals(0xC8123456, ((GradientDrawable) handle.getBackground()).getColor().getDefaultColor());

        // A down on the handle adds the panel as a second window, and background choice "1" gives
        // it a ColorDrawable.
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        shadowOf(getMainLooper()).idle();
        ControlCenterView panel = (ControlCenterView) windows().get(1);
        assertEquals(0x99000000, ((ColorDrawable) panel.getBackground()).getColor());
        // The first move sets a baseline. A further 50 px move to the right, from 100 to 150,
        // shifts the panel's main layout by the same 50.
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100));
        float x = panel.mainLayout.getX();
        handle.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150));
        assertEquals(x + 50, panel.mainLayout.getX(), 0.1f);

        // Back on the panel removes it once the looper has run for 1 s, leaving the original
        // handle view as the only window.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(1, windows().size());
        assertSame(handle, windows().get(0));
    }

    @Test
    public void settingsActionsRebuildTheHandle() {
        // After ACTION_DO_SETTINGS the service follows preference edits at once: storing position
        // 0 moves the handle to TOP gravity without a new command.
        ServiceController<ControlCenterService> service = start("ACTION_DO_SETTINGS");
        prefs.edit().putInt("position", 0).commit();
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).gravity);

        // After ACTION_CANCEL_SETTINGS a colour edit no longer changes the handle, which keeps the
        // colour it had.
        service.withIntent(new Intent("ACTION_CANCEL_SETTINGS")).startCommand(0, 2);
        prefs.edit().putInt("action_view_color_choice", 0xABCDEF).commit();
        assertEquals(0x9100FF00, ((GradientDrawable) windows().get(0).getBackground()).getColor().getDefaultColor());

        // ACTION_FORCE_UPDATE_COLOR rebuilds the handle with the new colour 0xABCDEF under the
        // same 0x91 alpha, still as a single window.
        service.withIntent(new Intent("ACTION_FORCE_UPDATE_COLOR")).startCommand(0, 3);
        assertEquals(1, windows().size());
        assertEquals(0x91ABCDEF, ((GradientDrawable) windows().get(0).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void noHandleWithoutOverlayPermissionOrWhileSwitchedOff() {
        // Without overlay permission the first command adds nothing; a second command sent after
        // permission is granted adds the handle.
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<ControlCenterService> service = start(null);
        assertTrue(windows().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        service.startCommand(0, 2);
        assertEquals(1, windows().size());

        // Storing switchEnable as false removes the handle and makes the service stop itself, with
        // no new command. A fresh start while the switch is off stops at once without adding any
        // window.
        prefs.edit().putBoolean("switchEnable", false).commit();
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        ServiceController<ControlCenterService> again = start(null);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
    }

    @Test
    public void showNotificationRunsInForeground() {
        // With show_notification set, the service runs in the foreground with a notification.
        prefs.edit().putBoolean("show_notification", true).commit();
        ControlCenterService service = start(null).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void hideOnKeyboardTakesTheHandleAwayWhileTheKeyboardIsUp() {
        // With hide_on_keyboard on, a tracking view is added first, so the handle is the second
        // window. Laying the tracker out 10 px tall removes the handle, and laying it out 10000 px
        // tall brings it back.
        prefs.edit().putBoolean("hide_on_keyboard", true).commit();
        start(null);
        assertEquals(2, windows().size());
        View tracker = windows().get(0);
        tracker.layout(0, 0, 1, 10);
        assertEquals(1, windows().size());
        tracker.layout(0, 0, 1, 10000);
        assertEquals(2, windows().size());
    }

    @Test
    public void projectionConsentReachesTheService() {
        // A cancelled consent result finishes ProjectionActivity without starting the service.
        ProjectionActivity refused = Robolectric.buildActivity(ProjectionActivity.class).setup().get();
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // An OK result finishes the activity and starts the service. Delivering that start intent
        // stores the result code and data in ControlCenterService's static fields.
        ProjectionActivity activity = Robolectric.buildActivity(ProjectionActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("token", "consent"));
        assertTrue(activity.isFinishing());
        Robolectric.buildService(ControlCenterService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertEquals(Activity.RESULT_OK, ControlCenterService.resultCode);
        assertEquals("consent", ControlCenterService.resultData.getStringExtra("token"));
        ControlCenterService.resultData = null; // the class outlives this test
    }
}
