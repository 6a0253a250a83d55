/*
 * Plays through one app start in Robolectric and records what a user would see. The launcher
 * intent opens the splash activity, the fake clock runs on until the splash hands over to
 * MainActivity, and MainActivity's overlay-permission request is answered with a grant. The
 * service that MainActivity then asks for is built and started here. Last, the main screen's decor
 * view and the newest window in the window manager are drawn into PNG files under target, with a
 * line printed at each step.
 */
package com.Qualavio.controlcenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solteno.intro.SplashActivity;
import com.solteno.service.ControlCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see the README): starts the app in Robolectric as a user does on a device and
 * writes pictures of the main screen and of the handle window. It only plays the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("start: the launcher opened " + splash.getClass().getName());

        // Advancing the fake clock two seconds runs the splash's delayed posts;
        // getNextStartedActivity then returns the intent it started.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("start: the splash handed over to " + main.getClass().getName());

        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The permission flag is set before the result is delivered, so any check made on that
        // result finds the overlay allowed.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        System.out.println("start: the user granted " + request.getAction());

        // Robolectric only records startService, so the service is created and its start command
        // run here with flags 0 and start id 1; the idle then runs the work it posted.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ControlCenterService.class, serviceIntent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("start: MainActivity started " + serviceIntent.getComponent().getClassName());

        // Views are listed in the order they were added, so the last one is taken to be the handle
        // the service just put up.
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(main.getWindowManager())).getViews();
        View handle = windows.get(windows.size() - 1);
        System.out.println("start: the service put up its handle, " + handle.getWidth() + "x" + handle.getHeight() + " px");

        System.out.println("start: wrote " + picture(main.getWindow().getDecorView(), "start-main.png"));
        System.out.println("start: wrote " + picture(handle, "start-handle.png"));
    }

    private static String picture(View view, String name) throws Exception {
        // createBitmap throws on a zero width or height, which a view that was never laid out has;
        // such a view is written as a 1-pixel side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
