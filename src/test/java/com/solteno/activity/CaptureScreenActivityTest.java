/*
 * Drives a screenshot from the floating panel to the capture screen under Robolectric, and checks
 * the two ways the capture screen ends. The first test stores the screenshot action as the first
 * favourite, starts ControlCenterService with overlay and settings permission granted, opens the
 * panel and clicks that slot. The second builds the capture screen alone and refuses consent. Both
 * rely on the capture screen starting a request for a result as soon as it is set up.
 */
package com.solteno.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.Qualavio.controlcenter.R;
import com.solteno.service.ControlCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import unnamed.PreferenceStoreFactory;
import unnamed.PreferenceUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenshotSlotOpensTheCaptureAfterThePanelLeavesThenItAsksConsentAndCaptures() {
        // The static field outlives earlier tests in the same process, so it is cleared before the
        // favourite list is written.
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        PreferenceUtils.getDefaultSharedPreferences(app).edit()
                .putString("favorite_action_choose", "com.Qualavio.controlcenter.control_screenshot").commit();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Robolectric.buildService(ControlCenterService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // A down event at y 100 on the first overlay window opens the panel as a second window
        // once the looper idles.
        windows.getViews().get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        shadowOf(getMainLooper()).idle();
        windows.getViews().get(1).findViewById(R.id.control_1).performClick();
        // The click has already removed the panel window, yet no activity starts until the looper
        // is advanced 200 ms below, so the capture begins only after the panel is gone.
        assertEquals(1, windows.getViews().size());
        shadowOf(getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureScreenActivity.class.getName(), capture.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(CaptureScreenActivity.class, capture).setup().get();
        Bundle token = new Bundle();
        // Answers the consent request with RESULT_OK and a Binder under the media projection extra
        // key.
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtras(token));
        // The display's part: a frame reaches the reader. Robolectric's frame has no planes.
        Surface surface = ((ImageReader) ReflectionHelpers.getField(activity, "imageReader")).getSurface();
        // Locking and posting a canvas delivers one frame to the reader; with nothing to read from
        // it, the screen shows screenshot_error and finishes after the looper idles.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.screenshot_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedConsentFinishesWithoutCapture() {
        // Built with no intent, the screen still asks for consent on setup; cancelling with null
        // data must finish it without any toast.
        Activity activity = Robolectric.buildActivity(CaptureScreenActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }
}
