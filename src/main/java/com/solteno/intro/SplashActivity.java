/*
 * Shows a start screen and, after two seconds, replaces itself with MainActivity using a fade.
 * Before scheduling that switch, onCreate applies the language stored under "changeLanguage" to
 * the app's resources. The switch is a Runnable posted to a static Handler in onCreate and removed
 * again in onDestroy.
 */
package com.solteno.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;

import com.Qualavio.controlcenter.MainActivity;

import java.util.Locale;

import unnamed.BaseLocaleActivity;
import unnamed.PreferenceUtils;
import unnamed.UiUtils;

public class SplashActivity extends BaseLocaleActivity {
    private String tag = "SplashActivity";
    private SharedPreferences preferences;
    private static Handler handler = new Handler();

    /**
     * Runs on the main thread when the delay ends. Calling finish() after startActivity keeps the
     * splash screen off the back stack, and the fade pair replaces the default window animation.
     */
    private Runnable launchMainTask = new Runnable() {
        public final void run() {
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            SplashActivity.this.startActivity(intent);
            SplashActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            SplashActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = PreferenceUtils.getDefaultSharedPreferences(getApplicationContext());
        // A null or empty value skips the locale change and keeps the device language.
        String language = UiUtils.getPreferenceString(this, "changeLanguage");
        if (language != null && !language.isEmpty()) {
            try {
                // The stored string becomes the language part of the Locale, with no country or
                // variant.
                Locale locale = new Locale(language);
                Resources resources = getResources();
                Configuration config = resources.getConfiguration();
                // API 24 and up take a LocaleList; older releases only have the single locale
                // field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocales(new LocaleList(locale));
                } else {
                    config.locale = locale;
                }
                // From API 25 the configuration is written to the application context's resources
                // rather than to this activity's own.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    getApplicationContext().getResources().updateConfiguration(config,
                            getResources().getDisplayMetrics());
                } else {
                    resources.updateConfiguration(config,
                            getResources().getDisplayMetrics());
                }
            } catch (Throwable th) {
                // Keep the current locale if the chosen one cannot be applied
            }
        }
        // The delay is 2000 ms. The same launchMainTask object must be posted here and removed in
        // onDestroy, because removeCallbacks matches by identity.
        handler.postDelayed(launchMainTask, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Back or a rotation during the delay drops the pending start.
        handler.removeCallbacks(launchMainTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
