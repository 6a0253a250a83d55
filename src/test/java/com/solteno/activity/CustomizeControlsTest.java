/*
 * Tests the editor for the panel's favourite list and that the panel follows what it stores. The
 * first test reaches the editor from the main settings screen, deletes a row by swiping, reorders
 * by dragging a handle and adds an empty app entry, reading the stored string after each step. The
 * second builds a ControlCenterView and changes the stored list under it. stored reads the list
 * straight from preferences, and touch plays a finger gesture into the RecyclerView.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Qualavio.controlcenter.MainActivity;
import com.Qualavio.controlcenter.R;
import com.solteno.fragment.HandleSettingsViewFragment;
import com.solteno.view.CalculatorActionView;
import com.solteno.view.CameraActionView;
import com.solteno.view.ClockActionView;
import com.solteno.view.CustomActionView;
import com.solteno.view.FlashActionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import unnamed.ControlCenterView;
import unnamed.PreferenceStoreFactory;
import unnamed.PreferenceUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomizeControlsTest {
    /**
     * S separates entries of the stored list and P prefixes each built-in action; nothing between
     * two S, or after a trailing S, marks an empty app slot.
     */
    private static final String S = "\u201a\u2017\u201a", P = "com.Qualavio.controlcenter.control_";

    private static String stored() {
        return PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("favorite_action_choose", null);
    }

    @Test
    public void settingOpensEditorThatDeletesReordersAndAdds() {
        // Clicking the favourite preference in the settings fragment starts the editor, read back
        // as the next started activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((HandleSettingsViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.handle_settings_fragment))
                .findPreference("preference_favorite").performClick();
        CustomizeControls editor = Robolectric.buildActivity(CustomizeControls.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = editor.findViewById(R.id.list_controls);
        String labels = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            labels += ((TextView) list.getChildAt(i).findViewById(R.id.control_label)).getText() + ";";
        }
        assertEquals("Flashlight;Clock;Calculator;Camera;", labels);

        // Swiping the fourth row, Camera, right by the list's full width deletes it, leaving three
        // entries.
        touch(list, list.findViewHolderForAdapterPosition(3).itemView, list.getWidth(), 0);
        assertEquals(P + "flashlight" + S + P + "clock" + S + P + "calculator", stored());
        // Dragging Flashlight's handle down 1.5 row heights moves its centre from half a row to
        // two rows, past Clock's centre at 1.5 but not Calculator's at 2.5, so only those two
        // swap.
        touch(list, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.control_handle), 0,
                list.getChildAt(0).getHeight() * 1.5f);
        assertEquals(P + "clock" + S + P + "flashlight" + S + P + "calculator", stored());

        editor.findViewById(R.id.add_control).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last choice in the add dialog is App; picking it appends an empty entry, seen as the
        // trailing S.
        assertEquals("App", choices.getAdapter().getItem(choices.getCount() - 1));
        shadowOf(choices).performItemClick(choices.getCount() - 1);
        assertEquals(P + "clock" + S + P + "flashlight" + S + P + "calculator" + S, stored());
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseCustomActionSettings.class.getName(), picker.getComponent().getClassName());
        // The picker gets index 3, the zero-based position of the new empty entry among four.
        assertEquals(3, picker.getIntExtra("extra_custom_action", -1));
    }

    /** The panel's slots follow the stored list, its default and its empty app slots. */
    @Test
    public void panelReadsTheListTheEditorStores() {
        // Cleared so this panel reads the default list rather than one stored by an earlier test.
        ReflectionHelpers.setStaticField(PreferenceStoreFactory.class, "instance", null);
        ControlCenterView panel = new ControlCenterView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), 3);
        assertTrue(panel.findViewById(R.id.control_1) instanceof FlashActionView);
        assertTrue(panel.findViewById(R.id.control_2) instanceof ClockActionView);
        assertTrue(panel.findViewById(R.id.control_3) instanceof CalculatorActionView);
        assertTrue(panel.findViewById(R.id.control_4) instanceof CameraActionView);
        // The four default entries fill slots 1 to 4 only; there is no fifth slot.
        assertNull(panel.findViewById(R.id.control_5));

        // Split on S this is camera, com.a.app and an empty entry, so three slots follow.
        PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("favorite_action_choose", P + "camera" + S + "com.a.app" + S).commit();
        assertTrue(panel.findViewById(R.id.control_1) instanceof CameraActionView);
        // App slots carry their list index as a string tag, and the empty one at index 2 becomes a
        // CustomActionView.
        assertEquals("1", panel.findViewById(R.id.control_2).getTag());
        assertEquals("2", panel.findViewById(R.id.control_3).getTag());
        assertTrue(panel.findViewById(R.id.control_3) instanceof CustomActionView);
        // The panel took up the new list without being rebuilt, dropping its fourth slot.
        assertNull(panel.findViewById(R.id.control_4));
    }

    /** A finger put down on the view and moved by dx, dy in ten steps. */
    private static void touch(RecyclerView list, View view, float dx, float dy) {
        // The window locations of the view and the list give the view's centre in the list's own
        // coordinates, where its touch events are read.
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each a tenth of dx and dy; with dx the list width w, every step
        // adds w/10. The looper runs between moves so each one is acted on.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + i * dx / 10, y + i * dy / 10, 0));
            shadowOf(getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A second of looper time lets the swipe or drop finish and the new list be stored.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
