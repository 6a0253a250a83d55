/*
 * Shows the handle_settings preference screen, opens the matching settings activity for each
 * clicked entry and reacts to two preference changes. The default SharedPreferences are fetched,
 * and this listener is registered, in onAttach, then unregistered in onDetach. The notShowAds flag
 * read in onAttach decides whether onCreate creates and loads an interstitial ad; the ad reloads
 * when closed and is shown on each onResume once loaded. Picking background value "3" on Lollipop
 * or later, when isSamsungBlurSupported returns false, opens a dialog that can start
 * ProjectionActivity. Cancelling that dialog moves the selection to index 2.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Qualavio.controlcenter.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solteno.activity.CustomizeControls;
import com.solteno.activity.HandleSettingsActivity;
import com.solteno.activity.MusicControlActivity;
import com.solteno.activity.MusicPlayerSettings;
import com.solteno.activity.ProjectionActivity;
import com.solteno.activity.RecordSetupActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class HandleSettingsViewFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private Activity activity;
    Context context;

    /**
     * Kept so the projection dialog's cancel button can change the chosen background.
     */
    ListPreference backgroundPreference;
    private SharedPreferences preferences;
    /**
     * Built once on first need and dismissed in onDetach.
     */
    private AlertDialog projectionDialog;

    /**
     * Stays null when ads are disabled or creation failed, and every use checks for null.
     */
    private InterstitialAd adView;
    private boolean notShowAds = false;

    /**
     * Checks the manufacturer string first, and any non-matching device returns false. Below API
     * N, a model matches when its lower-cased name contains any listed substring. From N on, the
     * static boolean field FEATURE_SF_EFFECTS is read by reflection. A missing class or field, or
     * any other exception, yields false.
     */
    private static boolean isSamsungBlurSupported() {
        try {
            if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                List<String> listModel = Arrays.asList("a32", "a52", "a72", "a53", "a73",
                        "g92", "g93", "g95", "g96",
                        "n92", "n93", "n95", "n96");
                for (String model : listModel) {
                    if (Build.MODEL.toLowerCase().contains(model)) {
                        return true;
                    }
                }
            } else {
                Class<?> samsungCoreConfig = Class.forName("com.samsung.android.config.SamsungCoreConfig");
                Field sfEffect = samsungCoreConfig.getField("FEATURE_SF_EFFECTS");
                return (boolean) sfEffect.get(null);
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Builds an empty AdRequest and loads it into adView when one exists; any exception is
     * swallowed.
     */
    private void requestInterstitialAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            if (adView != null) {
                adView.loadAd(adRequest);
                Object[] objectsText = new Object[1];
                objectsText[0] = "requestNewInterstitial adRequest = " + adRequest;
            }
        } catch (Throwable e) {
            Object[] objectsText = new Object[1];
            objectsText[0] = e.getMessage();
        }
    }

    /**
     * Defaults to false when the key is absent; if preferences is not yet set, the exception is
     * caught and the result is also false.
     */
    private boolean getBoolPreference(String key) {
        try {
            boolean value = preferences.getBoolean(key, false);
            Object[] objectsText = new Object[1];
            objectsText[0] = "Value getBoolPreferences " + key + " = " + value;
            return value;
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(final Context context) {
        // onAttach runs before onCreate, so notShowAds is already known when onCreate decides
        // whether to create the ad.
        super.onAttach(context);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
        notShowAds = getBoolPreference("not_show_ads");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing here stops a showing dialog from outliving the fragment's attachment.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (projectionDialog != null) {
            projectionDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Normally already set by onAttach; getContext is only a fallback.
        if (context == null) {
            context = getContext();
        }
        if (!notShowAds) {
            try {
                adView = new InterstitialAd(context);
                // The ad unit id comes from string resources.
                adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    // Requests a fresh ad as soon as one closes, so the next onResume can show it.
                    public void onAdClosed() {
                        super.onAdClosed();
                        requestInterstitialAd();
                    }
                });
                // The first load happens during creation, and any failure in this setup leaves ads
                // silently off.
                requestInterstitialAd();
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {
            // findPreference results are used without null checks, so these keys must exist in
            // handle_settings.
            Preference sizePreference = preferenceManager.findPreference("preference_size");
            sizePreference.setOnPreferenceClickListener(this);

            Preference colorPreference = preferenceManager.findPreference("preference_color");
            colorPreference.setOnPreferenceClickListener(this);

            Preference positionPreference = preferenceManager.findPreference("preference_position");
            positionPreference.setOnPreferenceClickListener(this);

            backgroundPreference = (ListPreference) preferenceManager.findPreference("preference_background");
            if (backgroundPreference != null) {
                backgroundPreference.setTitle(R.string.background);
                // On Lollipop and later the entries and values are swapped for the blur arrays;
                // older devices keep those defined in the XML.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backgroundPreference.setEntries(backgroundPreference.getContext().getResources().getTextArray(R.array.backgroundListEntryBlur));
                    backgroundPreference.setEntryValues(backgroundPreference.getContext().getResources().getTextArray(R.array.backgroundListValueBlur));
                }
            }

            Preference customizeControls = preferenceManager.findPreference("preference_favorite");
            customizeControls.setOnPreferenceClickListener(this);

            Preference musicControl = preferenceManager.findPreference("preference_music_control");
            musicControl.setOnPreferenceClickListener(this);

            Preference recordSetup = preferenceManager.findPreference("preference_record_setup");
            // Below Lollipop the record setup entry is removed from "preference_category" instead
            // of being given a listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recordSetup.setOnPreferenceClickListener(this);
            } else {
                PreferenceCategory category = (PreferenceCategory) preferenceManager.findPreference("preference_category");
                category.removePreference(recordSetup);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference != null) {
            Intent intent;
            // Size, color, position and any other unlisted key fall to the default branch and open
            // HandleSettingsActivity. For example, "preference_music_control" on API 19 opens
            // MusicPlayerSettings, and on API 21 it opens MusicControlActivity.
            switch (preference.getKey()) {
                case "preference_favorite":
                    intent = new Intent(context, CustomizeControls.class);
                    break;
                case "preference_music_control":
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        intent = new Intent(context, MusicPlayerSettings.class);
                    } else {
                        intent = new Intent(context, MusicControlActivity.class);
                    }
                    break;
                case "preference_record_setup":
                    intent = new Intent(context, RecordSetupActivity.class);
                    break;
                default:
                    intent = new Intent(context, HandleSettingsActivity.class);
                    break;
            }
            startActivity(intent);
        }
        if (activity != null) {
            // The slide transition is requested whether or not a preference was passed.
            activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
        }
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.handle_settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached for the dialog and snackbar built in onSharedPreferenceChanged.
        activity = getActivity();
        if (getView() != null) {
            // Keeps the list out of nested scrolling and stops it from taking focus in touch mode.
            RecyclerView mList = getView().findViewById(R.id.recycler_view);
            if (mList != null) {
                mList.setNestedScrollingEnabled(false);
                mList.setFocusableInTouchMode(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Fires for every change to the default preferences while attached, including changes
        // written by other screens; any exception in the handling is swallowed.
        if (key != null) {
            try {
                switch (key) {
                    case "preference_background":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (!isSamsungBlurSupported()) {
                                if (sharedPreferences != null) {
                                    // An unset value reads as "2", so only an explicit "3" shows
                                    // the dialog.
                                    String value = sharedPreferences.getString(key, "2");
                                    if (value.equals("3")) {
                                        if (projectionDialog == null) {
                                            View content = activity.getLayoutInflater().inflate(R.layout.request_project_permission, null);
                                            projectionDialog = new AlertDialog.Builder(activity)
                                                    .setTitle(R.string.request_project_permission_title)
                                                    .setView(content)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                // OK only starts ProjectionActivity; the chosen
                                                                // background value is left as "3".
                                                                startActivity(new Intent(context, ProjectionActivity.class));
                                                            } catch (Throwable e) {
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                if (backgroundPreference != null) {
                                                                    // setValueIndex stores the entry value at index 2,
                                                                    // which triggers this listener again with that
                                                                    // value.
                                                                    backgroundPreference.setValueIndex(2);
                                                                }
                                                            } catch (Throwable e) {
                                                            }
                                                        }
                                                    })
                                                    .create();
                                        }
                                        // The same dialog instance is reused each time "3" is
                                        // chosen again.
                                        projectionDialog.show();
                                    }
                                }
                            }
                        }
                        break;
                    case "show_notification":
                        // Anchored to the activity's content view, so it needs activity to be set;
                        // if it is null, the exception is caught and nothing is shown.
                        Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                                R.string.please_reopen_app, Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundResource(R.color.colorAccent);
                        snackbar.show();
                        break;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows a ready ad on every resume, or requests one so it is available on a later resume.
        if (!notShowAds) {
            if (adView != null) {
                if (adView.isLoaded()) {
                    adView.show();
                } else {
                    requestInterstitialAd();
                }
            }
        }
    }
}
