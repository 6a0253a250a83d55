/*
 * Builds a settings screen from the donate_remove_ads_settings XML whose entries open store pages
 * or launch two companion apps. The order of lifecycle calls matters. onCreate caches the Context
 * and PackageManager, and onViewCreated looks up the four preferences by key. onActivityCreated
 * then caches the Activity and wires this fragment as the click listener, so clicks only reach
 * onPreferenceClick after that. A companion entry starts that app when the package checks pass and
 * otherwise shows a download dialog that is built once and reused. A change to the
 * "changeLanguage" preference relaunches from SplashActivity.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;
import com.solteno.intro.SplashActivity;

public class DonateRemoveAdsSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Assigned in onActivityCreated, so it is null before then; dialogs are built with it and the
     * slide transitions check it first.
     */
    private Activity activity;
    /**
     * Set in onCreate; onPreferenceClick, the dialog buttons, launchApp and
     * onSharedPreferenceChanged all start activities or show toasts through it.
     */
    Context context;

    /**
     * Looked up in onViewCreated; if any key is missing from the XML, wiring its listener in
     * onActivityCreated throws and the remaining entries stay unwired.
     */
    private Preference ratePreference;
    private Preference appPreference;
    private Preference assistiveTouchPreference;
    private Preference iosLauncherPreference;

    /**
     * Each dialog is created on first need and kept, so later clicks show the same instance again.
     */
    private AlertDialog assistiveTouchDialog;
    private AlertDialog iosLauncherDialog;
    /**
     * Used for the installed and version checks and for launcher-intent lookup in launchApp.
     */
    private PackageManager packageManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any click, because every branch of onPreferenceClick and launchApp
        // dereferences context.
        context = getContext();
        packageManager = context.getPackageManager();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These keys must match the XML inflated in onCreatePreferences, which runs earlier inside
        // super.onCreateView.
        PreferenceManager preferenceManager = getPreferenceManager();
        ratePreference = preferenceManager.findPreference("rate");
        appPreference = preferenceManager.findPreference("app");
        assistiveTouchPreference = preferenceManager.findPreference("preference_assistive_touch");
        iosLauncherPreference = preferenceManager.findPreference("preference_ios_launcher");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference != null) {
            switch (preference.getKey()) {
                case "rate":
                    final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Throwable e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case "app":
                    // This value is inserted into both the market and the web developer-page URIs
                    // below, so the two links stay consistent.
                    String developerId = "YOUR_DEVELOPER_ID";
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=" + developerId));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Throwable e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + developerId));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    break;
                case "preference_assistive_touch":
                    // Launching needs both checks to pass: the package must be installed and have
                    // version code 23 or higher. An installed copy with version code 22 therefore
                    // gets the download dialog.
                    if (isAssistiveTouchInstalled() && isAssistiveTouchUpToDate()) {
                        try {
                            Intent intent = new Intent();
                            // An explicit component names the target activity directly, and two
                            // boolean extras set to true are handed to it.
                            intent.setComponent(new ComponentName("com.solteno.assistivetouch", "com.solteno.assistivetouch.MainActivity"));
                            intent.putExtra("hideLayoutIntro", true);
                            intent.putExtra("not_show_exit_dialog", true);
                            startActivity(intent);
                            if (activity != null) {
                                // Slides the new screen in from the right; skipped while activity
                                // is still null.
                                activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                            }
                        } catch (Throwable e) {
                            // If starting the explicit component throws, this falls back to the
                            // package's launcher intent, which toasts if that also fails.
                            launchApp("com.solteno.assistivetouch");
                        }
                    } else {
                        showAssistiveTouchDownloadDialog();
                    }
                    break;
                case "preference_ios_launcher":
                    // Unlike the assistive touch entry, only installation is checked here, with no
                    // version requirement.
                    if (isIosLauncherInstalled()) {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.solteno.ioslauncher", "com.solteno.ioslauncher.MainActivity"));
                            startActivity(intent);
                            if (activity != null) {
                                activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
                            }
                        } catch (Throwable e) {
                            launchApp("com.solteno.ioslauncher");
                        }
                    } else {
                        try {
                            if (iosLauncherDialog == null) {
                                // The builder uses activity as its context, and the dialog is
                                // stored so it is built only on the first click.
                                iosLauncherDialog = new AlertDialog.Builder(activity)
                                        .setTitle(R.string.download)
                                        .setMessage(R.string.download_ios_launcher)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // The store-app attempt catches only
                                                    // ActivityNotFoundException. The nested web retry
                                                    // catches everything and ends in a toast when
                                                    // neither URI can be opened.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solteno.ioslauncher"));
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solteno.ioslauncher"));
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    } catch (Throwable e) {
                                                        Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (dialog != null) {
                                                    // Cancelling only closes the dialog; it is kept for
                                                    // reuse.
                                                    dialog.cancel();
                                                }
                                            }
                                        })
                                        .create();
                            }
                            // Any failure while building or showing is swallowed, so the click
                            // then has no visible effect.
                            iosLauncherDialog.show();
                        } catch (Throwable e) {
                        }
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the preference hierarchy that onViewCreated later searches by key.
        addPreferencesFromResource(R.xml.donate_remove_ads_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The whole setup sits in one try, so an exception at any step silently skips every step
        // after it.
        try {
            activity = getActivity();
            PreferenceManager preferenceManager = getPreferenceManager();
            SharedPreferences preferences = preferenceManager.getSharedPreferences();
            // Registration here is paired with unregistering in onDestroyView.
            preferences.registerOnSharedPreferenceChangeListener(this);
            if (getView() != null) {
                RecyclerView mList = getView().findViewById(R.id.recycler_view);
                if (mList != null) {
                    // Keeps the preference list out of nested scrolling with a parent and stops it
                    // from taking focus in touch mode.
                    mList.setNestedScrollingEnabled(false);
                    mList.setFocusableInTouchMode(false);
                }
            }
            // Without these four calls the clicks never reach onPreferenceClick, because the
            // listener is set only here.
            ratePreference.setOnPreferenceClickListener(this);
            appPreference.setOnPreferenceClickListener(this);
            assistiveTouchPreference.setOnPreferenceClickListener(this);
            iosLauncherPreference.setOnPreferenceClickListener(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops change callbacks once the view is gone, so a destroyed screen does not try to
        // relaunch the app.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Ignores clearing events with a null key, and changes arriving before onCreate has set
        // context.
        if (key != null && context != null) {
            switch (key) {
                case "changeLanguage":
                    if (getActivity() != null) {
                        // Finishes the hosting activity, then starts SplashActivity with the
                        // fragment's context.
                        getActivity().finish();
                        Intent intent = new Intent(context, SplashActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void showAssistiveTouchDownloadDialog() {
        // Both the tappable custom layout and the OK button run the same store-then-web-then-toast
        // sequence.
        try {
            if (assistiveTouchDialog == null) {
                // Inflated with no parent; the builder's setView then attaches it inside the
                // dialog.
                View layout = activity.getLayoutInflater().inflate(R.layout.assistive_touch_dialog, null);
                // Tapping anywhere on the custom layout opens the store page without closing the
                // dialog.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solteno.assistivetouch"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solteno.assistivetouch"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Throwable e) {
                                Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                assistiveTouchDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.download)
                        .setMessage(R.string.download_assistive_touch)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solteno.assistivetouch"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.solteno.assistivetouch"));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } catch (Throwable e) {
                                        Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.cancel();
                                }
                            }
                        })
                        .create();
            }
            // Any failure, such as a null activity during building, is swallowed and no dialog
            // appears.
            assistiveTouchDialog.show();
        } catch (Throwable ignored) {
        }
    }

    private boolean isAssistiveTouchInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into false.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "com.solteno.assistivetouch", 0);
            if (packageInfo.packageName.equals("com.solteno.assistivetouch")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private boolean isAssistiveTouchUpToDate() {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.solteno.assistivetouch", 0);
            // Reads the package's version code from a second lookup; if the package is missing,
            // the exception makes this false as well.
            return packageInfo.versionCode >= 23;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private boolean isIosLauncherInstalled() {
        try {
            // Same pattern as isAssistiveTouchInstalled: a missing package throws and yields
            // false.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    "com.solteno.ioslauncher", 0);
            if (packageInfo.packageName.equals("com.solteno.ioslauncher")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private void launchApp(String pkgName) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher activity;
            // the following call then throws and the catch shows the not-found toast.
            Intent intent = packageManager.getLaunchIntentForPackage(pkgName);
            // setFlags replaces any flags already on the returned intent with just
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable e) {
            Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
        }
    }
}
