/*
 * Robolectric tests for SplashActivity's delayed start of MainActivity and its use of the stored
 * language. Timing is driven by idling the paused main looper for set durations, so the 2 s delay
 * is checked on both sides: nothing has started at 1900 ms, and MainActivity has started at 2000
 * ms.
 */
package com.solteno.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.Qualavio.controlcenter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The launcher's splash applies the saved language to its own and the app's resources and opens MainActivity after 2 s, not before. */
    @Test
    public void appliesLanguageAndOpensMainAfterTwoSeconds() {
        // Saved so the default locale changed by the splash is restored at once and later tests
        // run with the original locale.
        Locale before = Locale.getDefault();
        PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("changeLanguage", "fr").commit();
        // The splash is started as the launcher would start it, with ACTION_MAIN and
        // CATEGORY_LAUNCHER.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Locale.setDefault(before);
        // For the stored "fr" setting, both the activity's and the application's resources must
        // give the French cancel label.
        assertEquals("Annuler", splash.getString(android.R.string.cancel));
        assertEquals("Annuler", RuntimeEnvironment.getApplication().getString(android.R.string.cancel));

        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Back during the delay closes the splash for good: MainActivity is not opened afterwards. */
    @Test
    public void backDuringDelayCancelsMain() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Back is pressed before the delay ends and the activity is then destroyed. Idling 2 s
        // afterwards would run any pending start, so none may appear.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
