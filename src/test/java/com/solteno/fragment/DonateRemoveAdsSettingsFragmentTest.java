/*
 * Robolectric tests for the settings fragment in MainActivity that holds the rate, developer,
 * companion-app and language entries. launch allows overlay drawing and sets hideLayoutIntro
 * before building MainActivity. It then drains the main looper and clears the activities started
 * so far, so later checks see only intents caused by a preference click. install places fake
 * packages with chosen version codes in the package manager, which decides whether a companion app
 * is opened or offered for download.
 */
package com.solteno.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;

import com.Qualavio.controlcenter.MainActivity;
import com.Qualavio.controlcenter.R;
import com.solteno.intro.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DonateRemoveAdsSettingsFragmentTest {
    /**
     * Default shared preferences of the test application, written before launch and read by the
     * app.
     */
    private final SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Set by launch; clickAndGetData and the tests read the intents it started.
     */
    private MainActivity main;

    private DonateRemoveAdsSettingsFragment launch() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("hideLayoutIntro", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        return (DonateRemoveAdsSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.donate_remove_ads_fragment);
    }

    /**
     * Registers a package with only a name and a version code. The companion test installs the
     * same name again with a higher version to cross the threshold.
     */
    private static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Clicks the preference and returns the data URI of the next activity MainActivity started. It
     * throws NullPointerException if the click started nothing.
     */
    private String clickAndGetData(DonateRemoveAdsSettingsFragment fragment, String key) {
        fragment.findPreference(key).performClick();
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    /** Rate opens the app's store page, the developer entry the developer's page. */
    @Test
    public void rateAndDeveloperOpenStorePages() {
        DonateRemoveAdsSettingsFragment fragment = launch();
        assertEquals("market://details?id=com.Qualavio.controlcenter", clickAndGetData(fragment, "rate"));
        assertEquals("market://dev?id=YOUR_DEVELOPER_ID", clickAndGetData(fragment, "app"));
    }

    /** A companion app is opened when installed (the assistive touch one from version 23), otherwise its download is offered. */
    @Test
    public void companionAppsOpenOrOfferDownload() {
        DonateRemoveAdsSettingsFragment fragment = launch();
        // Version 22 is below the 23 needed, so the click shows a dialog whose positive button
        // opens the store page for download.
        install("com.solteno.assistivetouch", 22);
        fragment.findPreference("preference_assistive_touch").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.solteno.assistivetouch", shadowOf(main).getNextStartedActivity().getDataString());

        // At version 23 the same click opens the companion's MainActivity directly and passes
        // hideLayoutIntro as true.
        install("com.solteno.assistivetouch", 23);
        fragment.findPreference("preference_assistive_touch").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com.solteno.assistivetouch.MainActivity", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("hideLayoutIntro", false));

        // Version 1 is already enough to open the launcher companion directly.
        install("com.solteno.ioslauncher", 1);
        fragment.findPreference("preference_ios_launcher").performClick();
        assertEquals("com.solteno.ioslauncher.MainActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A new language restarts the app through the splash screen. */
    @Test
    public void languageChangeRestartsThroughSplash() {
        DonateRemoveAdsSettingsFragment fragment = launch();
        ((ListPreference) fragment.findPreference("changeLanguage")).setValue("de");
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
