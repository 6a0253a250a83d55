/*
 * Robolectric tests for the main settings list in MainActivity. They check that its entries open
 * their screens, that the blurred background asks for screen capture and that the notification
 * switch shows a snackbar. launch builds MainActivity the same way each time, with overlay drawing
 * allowed and hideLayoutIntro set. It then drains the main looper and clears the activities
 * started so far, so each test sees only what its own clicks start.
 */
package com.solteno.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.TextView;

import com.Qualavio.controlcenter.MainActivity;
import com.Qualavio.controlcenter.R;
import com.solteno.activity.CustomizeControls;
import com.solteno.activity.HandleSettingsActivity;
import com.solteno.activity.MusicControlActivity;
import com.solteno.activity.ProjectionActivity;
import com.solteno.activity.RecordSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HandleSettingsViewFragmentTest {
    private final SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private MainActivity main;

    private HandleSettingsViewFragment launch() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("hideLayoutIntro", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        // The cast fails if R.id.handle_settings_fragment holds a fragment of another type.
        return (HandleSettingsViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.handle_settings_fragment);
    }

    /** Each entry of the main settings list opens its screen. */
    @Test
    public void entriesOpenTheirScreens() {
        HandleSettingsViewFragment fragment = launch();
        // keys and screens are parallel arrays: the i-th key must start the i-th activity, for
        // example preference_record_setup starts RecordSetupActivity.
        String[] keys = {"preference_position", "preference_favorite", "preference_music_control", "preference_record_setup"};
        Class<?>[] screens = {HandleSettingsActivity.class, CustomizeControls.class, MusicControlActivity.class, RecordSetupActivity.class};
        for (int i = 0; i < keys.length; i++) {
            fragment.findPreference(keys[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The blurred-screen background ("3") asks for screen-capture consent; cancel goes back to "2". */
    @Test
    public void blurredScreenBackgroundAsksForCaptureConsent() {
        HandleSettingsViewFragment fragment = launch();
        ListPreference background = (ListPreference) fragment.findPreference("preference_background");
        // Four background choices are offered, and "3" is the one that needs capture consent.
        assertEquals(4, background.getEntryValues().length);

        // Choosing "3" shows a dialog, and its positive button starts ProjectionActivity to obtain
        // consent.
        background.setValue("3");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProjectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The dialog reference from the first choice is used again here. Its negative button
        // leaves "2" stored as the background instead of "3".
        background.setValue("3");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", prefs.getString("preference_background", null));
    }

    /** Turning the notification on tells the user to reopen the app. */
    @Test
    public void showNotificationAsksToReopen() {
        HandleSettingsViewFragment fragment = launch();
        ((SwitchPreferenceCompat) fragment.findPreference("show_notification")).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please reopen the app to apply this change",
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }
}
