/*
 * Robolectric test for the handling of ACTION_BOOT_COMPLETED: the broadcast starts
 * ControlCenterService unless switchEnable is stored as false.
 */
package com.solteno.receiver;

import android.app.Application;
import android.content.Intent;

import com.solteno.service.ControlCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PreferenceUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheServiceUnlessSwitchedOff() {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started service is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(ControlCenterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With switchEnable stored as false the same broadcast starts nothing, whereas an unset
        // value counted as on in the first half.
        PreferenceUtils.getDefaultSharedPreferences(app).edit().putBoolean("switchEnable", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
