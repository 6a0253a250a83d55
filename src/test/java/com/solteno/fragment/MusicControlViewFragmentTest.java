/*
 * Robolectric tests for the music control settings. The first test covers choosing a player among
 * apps that receive media button broadcasts, walking MainActivity, then MusicControlActivity, then
 * MusicPlayerSettings by replaying each started intent. It then reads back the choice stored as
 * JSON under music_player. The second test toggles the expanded layout switch with and without
 * this package's listener in the enabled_notification_listeners secure setting, and checks that
 * resume turns it off once access is gone.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;

import com.Qualavio.controlcenter.MainActivity;
import com.Qualavio.controlcenter.R;
import com.solteno.activity.MusicControlActivity;
import com.solteno.activity.MusicPlayerSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.PreferenceUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicControlViewFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceUtils.getDefaultSharedPreferences(app);

    /**
     * Looks up the fragment hosted by the music control activity under
     * R.id.music_control_fragment.
     */
    private static MusicControlViewFragment fragment(ActivityController<MusicControlActivity> music) {
        return (MusicControlViewFragment) music.get().getSupportFragmentManager().findFragmentById(R.id.music_control_fragment);
    }

    @Test
    public void settingsStoreThePlayerChosenAmongMediaButtonReceivers() throws Exception {
        // AsyncTasks run inline, so any background work the screens start has finished before the
        // next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Two fake players, each with a receiver named after its package plus ".Button" that
        // accepts ACTION_MEDIA_BUTTON; com.b.player is registered first.
        for (String name : new String[]{"com.b.player", "com.a.player"}) {
            ComponentName receiver = new ComponentName(name, name + ".Button");
            packages.addReceiverIfNotPresent(receiver);
            packages.addIntentFilterForReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((HandleSettingsViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.handle_settings_fragment))
                .findPreference("preference_music_control").performClick();
        ActivityController<MusicControlActivity> music = Robolectric.buildActivity(MusicControlActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        fragment(music).findPreference("choose_music_player").performClick();
        Intent intent = shadowOf(music.get()).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(MusicPlayerSettings.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        ((RecyclerView) picker.findViewById(R.id.list_player)).getChildAt(1).performClick();

        // The stored JSON has app, pkg and name fields. For a player found this way, app and name
        // both hold the receiver class name.
        JSONObject player = new JSONObject(preferences.getString("music_player", ""));
        assertEquals("com.b.player.Button", player.getString("app"));
        assertEquals("com.b.player", player.getString("pkg"));
        assertEquals("com.b.player.Button", player.getString("name"));
        // Pause and resume make the fragment show the chosen receiver as the preference summary.
        music.pause().resume();
        assertEquals("com.b.player.Button", fragment(music).findPreference("choose_music_player").getSummary());
        // Reopening the picker with the same intent must check only the stored player's radio
        // button.
        picker = Robolectric.buildActivity(MusicPlayerSettings.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = picker.findViewById(R.id.list_player);
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.app_radio)).isChecked());
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.app_radio)).isChecked());
    }

    @Test
    public void expandedLayoutSwitchNeedsNotificationAccess() {
        ActivityController<MusicControlActivity> music = Robolectric.buildActivity(MusicControlActivity.class).setup();
        SwitchPreferenceCompat expand = (SwitchPreferenceCompat) fragment(music).findPreference("music_layout_expand");
        // Without notification access the click leaves the switch off, in the preferences as well.
        // It shows a dialog whose positive button opens the notification listener settings.
        expand.performClick();
        assertFalse(expand.isChecked());
        assertFalse(preferences.getBoolean("music_layout_expand", true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Access is granted by listing this package's NotificationListener component in the secure
        // setting, in package/class form.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/com.solteno.service.NotificationListener");
        expand.performClick();
        assertTrue(preferences.getBoolean("music_layout_expand", false));
        // Clearing the list revokes access, and the next resume turns the stored switch back off.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        music.pause().resume();
        assertFalse(preferences.getBoolean("music_layout_expand", true));
    }
}
