/*
 * Checks the app pickers opened from the panel's slots: which apps they list, in what order, and
 * which preference each choice is stored under. setUp installs the packages and makes AsyncTask
 * work run on the calling thread; open builds whichever picker an intent names and waits for its
 * list. Each test goes from a ControlCenterView slot to the started intent, through open, to a row
 * click, and reads the result back from the default shared preferences.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.RadioButton;
import android.widget.TextView;

import com.Qualavio.controlcenter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import unnamed.ControlCenterView;
import unnamed.PreferenceStoreFactory;
import unnamed.PreferenceUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseClockSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceUtils.getDefaultSharedPreferences(app);

    /** Two launchable apps and a package without a launcher entry, beside this app. */
    @Before
    public void setUp() {
        // Cleared before the panel reads preferences, since the static field outlives earlier
        // tests.
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        // Running AsyncTask work inline lets the app list load during setup instead of on a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Added b before a, so sorted rows show the picker sorts rather than keeping install
        // order.
        for (String name : new String[]{"com.b.app", "com.a.app"}) {
            ComponentName main = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
        // A package with no launcher activity, which the picker must leave out.
        PackageInfo library = new PackageInfo();
        library.packageName = "com.c.lib";
        library.applicationInfo = new ApplicationInfo();
        library.applicationInfo.packageName = "com.c.lib";
        packages.installPackage(library);
    }

    /** Opens the picker the intent names and returns its list, laid out. */
    private static RecyclerView open(Intent intent) throws Exception {
        // The class comes from the intent's component, so one helper serves whichever picker a
        // slot starts.
        Activity picker = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return picker.findViewById(R.id.list_player);
    }

    @Test
    public void panelSlotsOpenPickersThatStoreUnderTheirOwnKeys() throws Exception {
        ControlCenterView panel = new ControlCenterView(new ContextThemeWrapper(app, R.style.AppTheme), 3);
        // By default slots 2 to 4 hold clock, calculator and camera; long-clicking each opens its
        // picker, and row i is picked in the i-th one.
        int[] slots = {R.id.control_2, R.id.control_3, R.id.control_4};
        for (int i = 0; i < slots.length; i++) {
            panel.findViewById(slots[i]).performLongClick();
            open(shadowOf(app).getNextStartedActivity()).getChildAt(i).performClick();
        }
        // Rows sort as com.a.app, com.b.app, Control Center, since ignoring case com comes before
        // con; rows 0, 1 and 2 therefore give these three keys their values.
        assertEquals("com.a.app", preferences.getString("clock_application", null));
        assertEquals("com.b.app", preferences.getString("calculator_application", null));
        assertEquals(app.getPackageName(), preferences.getString("camera_application", null));
    }

    /** Only launchable apps, by label ignoring case, with the stored one checked. */
    @Test
    public void pickerListsLaunchableAppsAndChecksTheStoredOne() throws Exception {
        preferences.edit().putString("clock_application", "com.b.app").commit();
        RecyclerView list = open(new Intent(app, ChooseClockSettings.class));
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += ((TextView) list.getChildAt(i).findViewById(R.id.app_label)).getText()
                    + (((RadioButton) list.getChildAt(i).findViewById(R.id.app_radio)).isChecked() ? "*;" : ";");
        }
        assertEquals("com.a.app;com.b.app*;Control Center;", rows);
    }

    /** An empty app slot opens the picker for its own index, which fills it; the slot then opens the app. */
    @Test
    public void customSlotPickerFillsTheSlotThatOpenedIt() throws Exception {
        // Stored as flashlight, an empty entry and flashlight joined by s, so the second slot,
        // index 1, is an empty app slot.
        String s = "\u201a\u2017\u201a", flashlight = "com.Qualavio.controlcenter.control_flashlight";
        preferences.edit().putString("favorite_action_choose", flashlight + s + s + flashlight).commit();
        ControlCenterView panel = new ControlCenterView(new ContextThemeWrapper(app, R.style.AppTheme), 3);
        panel.findViewById(R.id.control_2).performClick();
        // The picker is started only after a delay, so the looper is run two seconds ahead before
        // the intent is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("extra_custom_action", -1));
        open(intent).getChildAt(1).performClick();
        // Only the empty entry at index 1 is replaced; the entries on either side stay put.
        assertEquals(flashlight + s + "com.b.app" + s + flashlight, preferences.getString("favorite_action_choose", null));

        RecyclerView again = open(intent);
        assertEquals(true, ((RadioButton) again.getChildAt(1).findViewById(R.id.app_radio)).isChecked());
        // The same panel, not rebuilt, now opens the chosen app after the same delay.
        panel.findViewById(R.id.control_2).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("com.b.app", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
