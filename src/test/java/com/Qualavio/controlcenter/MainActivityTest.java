/*
 * Robolectric tests of what MainActivity shows and starts: the intro pager, the enable switch and
 * its preference, the overlay-permission flow, the drawer, menu, card and floating button, and the
 * header. Each test builds the activity, drives it with clicks, fake drags, synthetic touch events
 * or fake activity results, and reads back views, the default preferences and the intents
 * Robolectric records instead of starting. Preferences written by one launch stay visible to a
 * later launch in the same test, which the relaunch checks depend on.
 */
package com.Qualavio.controlcenter;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.solteno.activity.RatingActivity;
import com.solteno.service.ControlCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Records started services and activities; getNextStartedService removes the entry it returns,
     * so each check consumes one start.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * setup runs create through resume; idling the main looper afterwards lets posted work run, so
     * callers see the settled screen.
     */
    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * All four events share down time t and y 100, moving from x 300 to 40 in 30 ms: 260 px left
     * with no vertical change, so both distance and speed exceed 200 as a horizontal fling.
     */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 40, 100, 0));
    }

    /** First launch: three pages with a blended background, finish button and swipe on the last page close it; later launches skip it. */
    @Test
    public void introShowsOnFirstLaunchOnly() {
        MainActivity main = launch();
        View intro = main.findViewById(R.id.layoutIntro);
        ViewPager pager = main.findViewById(R.id.pager_introduction);
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutMain).getVisibility());
        assertEquals(3, pager.getAdapter().getCount());

        // Dragging by half the pager width leaves it halfway from page 0 to page 1, so the
        // background must be the 0.5 blend of the first two colors that ArgbEvaluator computes.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f);
        pager.endFakeDrag();
        Object blend = new ArgbEvaluator().evaluate(0.5f, main.getColor(R.color.color1), main.getColor(R.color.color2));
        assertEquals(blend, ((ColorDrawable) pager.getBackground()).getColor());

        // A swipe on the first page must leave the intro up; only the last page, index 2 of 3,
        // closes it.
        swipeLeft(pager);
        assertEquals(View.VISIBLE, intro.getVisibility());
        // Jumping without smooth scroll puts the pager on the last page at once, so the checks
        // that follow need no idling.
        pager.setCurrentItem(2, false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_finish).getVisibility());
        swipeLeft(pager);
        assertEquals(View.GONE, intro.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());

        // The second launch sees only what the first stored when the intro closed.
        MainActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.layoutIntro).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutMain).getVisibility());
    }

    /** A launch with the extra hideLayoutIntro (as the companion app sends) skips the intro. */
    @Test
    public void hideLayoutIntroExtraSkipsIntro() {
        // The flag is carried by the intent alone; the preferences stay empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("hideLayoutIntro", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.layoutIntro).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMain).getVisibility());
    }

    /** The switch is on by default and starts the service; off stores false, on stores true and starts it again. */
    @Test
    public void enableSwitchStoresStateAndStartsService() {
        // Granting before launch lets the launch itself start the service, which is what the first
        // check reads.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = launch();
        assertEquals(ControlCenterService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Cleared so the off click can be shown to start nothing.
        app.clearStartedServices();

        main.findViewById(R.id.switchEnable).performClick();
        // The default passed to getBoolean is the opposite of the expected value, so the check
        // passes only if the click wrote it.
        assertFalse(prefs.getBoolean("switchEnable", true));
        assertNull(app.getNextStartedService());

        main.findViewById(R.id.switchEnable).performClick();
        assertTrue(prefs.getBoolean("switchEnable", false));
        assertEquals(ControlCenterService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    /** Without the overlay permission the system screen is asked for once, in this task (a new task answers at once with a cancel), under code 2; a refusal turns the switch off and is not asked again on resume, a grant starts the service. */
    @Test
    public void missingOverlayPermissionIsRequested() {
        // No overlay permission is set here, so setup itself issues the request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.Qualavio.controlcenter", request.intent.getDataString());
        assertEquals(2, request.requestCode);
        // Masking with FLAG_ACTIVITY_NEW_TASK gives 0 only when the flag is absent.
        assertEquals(0, request.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // A second poll finds nothing, so setup made exactly one request.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        app.clearStartedServices();

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Pausing and resuming runs the resume path again; the null that follows shows the refusal
        // is not asked again.
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(((CompoundButton) main.findViewById(R.id.switchEnable)).isChecked());
        assertFalse(prefs.getBoolean("switchEnable", true));
        assertNull(app.getNextStartedService());

        // The flag is set before the OK result arrives so the activity finds the permission on
        // receiving it.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("switchEnable", false));
        assertNotNull(app.getNextStartedService());
    }

    /** Drawer items, the menu, the how-to-use card and the FAB open what they name; the card closes for good. */
    @Test
    public void drawerMenuCardAndFabOpenTheirTargets() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // commit writes synchronously, so both flags are stored before launch, and the launch
        // starts no activity, as the next check confirms.
        prefs.edit().putBoolean("hideLayoutIntro", true).putBoolean("notFirstRunning", true).commit();
        MainActivity main = launch();
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(android.R.id.home);
        DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
        // computeScroll advances the drawer's scroll after each second of fake time; two rounds
        // leave it fully open.
        for (int frame = 0; frame < 2; frame++) { // this host draws no frames: two settle the drawer
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            drawers.computeScroll();
        }
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs each item as if tapped; each recorded intent is then
        // checked by its data string.
        drawer.getMenu().performIdentifierAction(R.id.nav_menu_web, 0);
        assertEquals("https://developer-blog.example", shadowOf(main).getNextStartedActivity().getDataString());
        drawer.getMenu().performIdentifierAction(R.id.nav_how_to_use, 0);
        assertEquals("vnd.youtube:DGTF7PZoVTg", shadowOf(main).getNextStartedActivity().getDataString());

        shadowOf(main).clickMenuItem(R.id.action_vote);
        assertEquals(RatingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_email);
        // The email item starts a chooser; the mail intent is the one it wraps in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@developer.example", mail.getDataString());
        // ActivityChooserModel is not public, so reflection fetches the model kept for the file
        // name share_history.xml and reads the share intent stored on it.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, main, "share_history.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        assertEquals("Control Center: https://play.google.com/store/apps/details?id=com.Qualavio.controlcenter",
                ((Intent) getIntent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.how_to_use_layout).performClick();
        assertEquals("vnd.youtube:DGTF7PZoVTg", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.close_how_to_use).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.card_how_to_use).getVisibility());
        // A fresh launch reads the stored closed state, so the card stays hidden.
        assertEquals(View.GONE, launch().findViewById(R.id.card_how_to_use).getVisibility());

        main.findViewById(R.id.floatingAction).performClick();
        assertEquals(RatingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The header is a third of the screen high and shows the wallpaper blurred at 1/20 size (WallpaperManager itself does not load in this host). */
    @Test
    public void headerShowsBlurredWallpaper() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = launch();
        Point size = new Point();
        main.getWindowManager().getDefaultDisplay().getRealSize(size);
        // Integer division: a 1920 px high screen gives a 640 px header.
        assertEquals(size.y / 3, main.findViewById(R.id.app_bar_layout).getLayoutParams().height);

        Bitmap wallpaper = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // get() blocks until the background blur ends; the idle then runs the result step on the
        // main looper, which sets the image. A 200 px wide wallpaper at 1/20 size gives the 10 px
        // width checked below.
        main.new BlurWallpaperTask().execute(new BitmapDrawable(main.getResources(), wallpaper)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.profile_id)).getDrawable()).getBitmap().getWidth());
    }
}
