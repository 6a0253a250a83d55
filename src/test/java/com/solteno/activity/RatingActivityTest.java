/*
 * Tests the rating screen, which shows its dialog as soon as it is set up. rate sets the stars and
 * presses the positive button; the tests then check whether the store page opens, what the dialog
 * turns into, which preferences change and that the screen finishes. Each case reads from the
 * default shared preferences, where the stored values persist across activities built within one
 * test.
 */
package com.solteno.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.Qualavio.controlcenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {
    private final SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Takes the dialog the activity showed on setup, checks it is showing, sets the stars and
     * presses positive, returning the dialog for further checks.
     */
    private static Dialog rate(RatingActivity activity, int stars) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(stars);
        dialog.findViewById(R.id.dialog_rating_button_positive).performClick();
        return dialog;
    }

    /** Four stars and more open the app's store page and the prompt is not offered again. */
    @Test
    public void fourStarsOpenStorePage() {
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        rate(activity, 4);
        // The store page is opened through a market URI naming this app's package.
        assertEquals("market://details?id=com.Qualavio.controlcenter",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("not_show_exit_dialog", false));
    }

    /** Below four stars the dialog turns into a feedback form; submitting thanks, postpones the prompt and closes. */
    @Test
    public void belowFourStarsAsksForFeedback() {
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        Dialog dialog = rate(activity, 3);
        // No activity starts below four stars; the same dialog swaps the rating bar for the
        // feedback form and the screen stays open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rating_feedback).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_rating_rating_bar).getVisibility());
        assertFalse(activity.isFinishing());

        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        // Submitting stores the show counter as 6.
        assertEquals(6, prefs.getInt("number_show_rate_dialog", 0));
        // Finishing is posted to the main looper, so it shows only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Never stops the prompt for good; later only postpones it; both close the screen. */
    @Test
    public void neverAndLaterCloseTheDialog() {
        RatingActivity activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        // The negative button stores the counter as 6 and leaves the never flag false, while the
        // never button below sets it true.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_button_negative).performClick();
        assertEquals(6, prefs.getInt("number_show_rate_dialog", 0));
        assertFalse(prefs.getBoolean("not_show_exit_dialog", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(RatingActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_button_never).performClick();
        assertTrue(prefs.getBoolean("not_show_exit_dialog", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
