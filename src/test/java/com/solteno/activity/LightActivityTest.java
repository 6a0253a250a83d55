/*
 * Checks that the screen light opens as a white full-screen window in the language saved under
 * changeLanguage.
 */
package com.solteno.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LightActivityTest {

    /** The screen light is a white full-screen window, in the saved language like every screen. */
    @Test
    public void showsWhiteFullScreenInSavedLanguage() {
        // The default locale is kept and restored after the build, so a locale set while applying
        // the saved language does not reach later tests.
        Locale before = Locale.getDefault();
        PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("changeLanguage", "de").commit();
        Activity light = Robolectric.buildActivity(LightActivity.class).setup().get();
        Locale.setDefault(before);
        // The platform's cancel string reads Abbrechen only if German resources were applied.
        assertEquals("Abbrechen", light.getString(android.R.string.cancel));
        assertTrue((light.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Color.WHITE, ((ColorDrawable) light.getWindow().getDecorView().getBackground()).getColor());
    }
}
