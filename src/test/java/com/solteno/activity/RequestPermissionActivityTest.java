/*
 * Robolectric tests for RequestPermissionActivity, which is started with an action naming what to
 * ask for and a boolean extra under the same key. Each test launches it through launch and then
 * inspects the last permission request, the dialog shown or the activity started, and whether the
 * screen finishes. Dialog buttons are pressed through click, which runs the main looper so that
 * work posted by the click has taken effect before any assertion.
 */
package com.solteno.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {

    /**
     * The action string doubles as the extra's key. For the record action, true adds RECORD_AUDIO
     * to the request.
     */
    private static Activity launch(String action, boolean withAudio) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestPermissionActivity.class)
                .setAction(action).putExtra(action, withAudio);
        return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
    }

    /**
     * Checks both the exact permission array, in order, and the request code of the most recent
     * request.
     */
    private static void assertAsked(Activity activity, int requestCode, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals(requestCode, request.requestCode);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each action asks for its permission; the answer closes the screen. */
    @Test
    public void asksForTheNamedPermission() {
        Activity camera = launch("EXTRA_CAMERA_PERMISSION", false);
        assertAsked(camera, 2, Manifest.permission.CAMERA);
        // A result of 0, which is PERMISSION_GRANTED, for request code 2 is enough for the
        // activity to finish.
        camera.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(camera.isFinishing());

        // Storage uses request code 123 and asks only for reading. The record action asks for
        // writing, plus audio when its extra is true.
        assertAsked(launch("EXTRA_STORAGE_PERMISSION", false), 123, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertAsked(launch("EXTRA_RECORD_PERMISSION", true), 2,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);

        // Refusing the write-settings app-op makes the settings action show a dialog. Its positive
        // button opens the system page for this package and finishes the activity.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.Qualavio.controlcenter", AppOpsManager.MODE_ERRORED);
        Activity settings = launch("EXTRA_SETTINGS_PERMISSION", false);
        // Earlier launches may have left started activities queued; clearing them makes the next
        // read return the settings intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, open.getAction());
        assertEquals("package:com.Qualavio.controlcenter", open.getDataString());
        assertTrue(settings.isFinishing());
    }

    /** A general check with every permission already held has nothing to ask and closes at once. */
    @Test
    public void generalCheckWithEverythingHeldCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity check = launch("CHECK_ALL", false);
        // A null request means nothing was asked at all.
        assertEquals(null, shadowOf(check).getLastRequestedPermission());
        assertTrue(check.isFinishing());
    }

    /** After an earlier refusal the record permissions are explained first: OK asks, Cancel closes. */
    @Test
    public void recordPermissionRationaleAsksOrCloses() {
        // Only WRITE_EXTERNAL_STORAGE is flagged for a rationale. With the extra false, the
        // request made after OK holds just that permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Activity record = launch("EXTRA_RECORD_PERMISSION", false);
        assertEquals(null, shadowOf(record).getLastRequestedPermission());
        click(DialogInterface.BUTTON_POSITIVE);
        assertAsked(record, 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(record.isFinishing());

        // A fresh launch shows the rationale dialog again, because the flag stays set.
        record = launch("EXTRA_RECORD_PERMISSION", false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(record.isFinishing());
    }
}
