/*
 * Tests the screen-record control slot end to end: asking for capture consent, starting a
 * recording that posts a notification, stopping it from that notification, and falling back when
 * the output folder, storage permission or encoder setting is missing. Consent is faked by filling
 * the static result fields on ControlCenterService, which setUp clears so every test starts
 * without it. The slot is the first control of a panel whose favorite action is set to recording
 * before the panel is built.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.ProjectionActivity;
import com.solteno.activity.RecordSetupActivity;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.service.ControlCenterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private View slot;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        // The favorite action must be stored before the panel is built so the first control slot
        // is the record action.
        PreferenceUtils.getDefaultSharedPreferences(app).edit()
                .putString("favorite_action_choose", "com.Qualavio.controlcenter.control_record").commit();
        ControlCenterService.resultData = null;
        slot = new ControlCenterView(new ContextThemeWrapper(app, R.style.AppTheme), 3).findViewById(R.id.control_1);
    }

    /** The consent as the system returns it: its extras carry the projection token. */
    private static void consent() {
        Bundle token = new Bundle();
        token.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        // A result code and an intent holding the projection token together stand for granted
        // consent.
        ControlCenterService.resultCode = Activity.RESULT_OK;
        ControlCenterService.resultData = new Intent().putExtras(token);
    }

    @Test
    public void recordSlotAsksConsentThenRecordsUntilTheNotificationStopsIt() throws Exception {
        PreferenceUtils.getDefaultSharedPreferences(app).edit().putString("preference_video_encode", "test.avc").commit();
        // With no consent stored, the first click only asks for it.
        slot.performClick();
        assertEquals(ProjectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        consent();
        slot.performClick();
        // The recorder's thread is taken now, while recording, so the test can wait for it to end
        // after stopping.
        HandlerThread thread = ((ScreenRecordController) ReflectionHelpers.getField(slot, "recordController")).recorder.handlerThread;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Recording starts off the main thread, so the notification is polled for up to 500 × 10
        // ms, about 5 s.
        for (int i = 0; i < 500 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
        }
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.record_stop_action), notification.actions[0].title.toString());
        // Sending the notification's stop action stops the recording; idling the main looper
        // delivers it.
        notification.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        // Stopping opens the recorded file, and the toast names that same file.
        File file = new File(shadowOf(app).getNextStartedActivity().getData().getPath());
        assertEquals(app.getString(R.string.record_stop, file), ShadowToast.getTextOfLatestToast());

        // The recorder's thread ends and stops the controller again: no second toast, no error.
        thread.join(5000);
        shadowOf(getMainLooper()).idle();
        assertFalse(thread.isAlive());
        // A count of 1 shows the thread's own stop at its end did not show a second stop toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aFolderThatCannotBeMadeCancelsTheRecording() throws Exception {
        PreferenceUtils.getDefaultSharedPreferences(app).edit().putString("preference_video_encode", "test.avc").commit();
        consent();
        // a link to itself: the folder does not exist and cannot be made
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ScreenCaptures");
        // A relative link target resolves against the link's own folder, so this link points at
        // itself.
        Files.createSymbolicLink(folder.toPath(), Paths.get("ScreenCaptures"));
        slot.performClick();
        assertEquals(app.getString(R.string.record_cancel), ShadowToast.getTextOfLatestToast());
        // The cancel toast shows and the controller is left not recording.
        assertFalse(((ScreenRecordController) ReflectionHelpers.getField(slot, "recordController")).isRecording());
    }

    @Test
    public void withoutStoragePermissionOrEncoderTheSlotOpensTheirScreens() {
        consent();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] held = info.requestedPermissions;
        // With no permissions declared the app is treated as lacking storage permission.
        info.requestedPermissions = null;
        slot.performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // The permission screen is asked with this extra set to false.
        assertFalse(ask.getBooleanExtra("EXTRA_RECORD_PERMISSION", true));

        info.requestedPermissions = held;
        // No encoder preference is set in this test, so with permission back the click opens the
        // record setup screen and shows the failure toast.
        slot.performClick();
        assertEquals(RecordSetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.create_record_fails), ShadowToast.getTextOfLatestToast());
    }
}
