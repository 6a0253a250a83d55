/*
 * Shows the music settings screen from an XML preference resource and keeps two of its entries in
 * step with outside state. The player entry opens a settings activity and shows, as its summary,
 * the "app" field of a JSON string stored under "music_player" in the default shared preferences.
 * That summary is refreshed when the view is created and on every resume. The expand switch is
 * watched through a shared-preference listener that lives from onAttach to onDetach. Turning the
 * switch on without notification-listener access shows a dialog and sets the switch back off, and
 * onResume also clears it while access is still missing.
 */
package com.solteno.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.MusicPlayerSettings;

import org.json.JSONObject;

public class MusicControlViewFragment  extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Set in onAttach; onCreate falls back to getContext only if it is still null. It is used to
     * build intents and to look up the package name and the secure setting.
     */
    private Context context;
    private SharedPreferences preferences;
    private Preference choosePlayerPreference;
    /**
     * Found by key in onViewCreated and null-checked before each use by the listener, the dialog
     * and onResume.
     */
    SwitchPreferenceCompat expandSwitch;
    /**
     * Assigned in onActivityCreated; until then, the transition animations after startActivity are
     * skipped.
     */
    Activity activity;

    /**
     * Built on first need and reused on later prompts; onDetach dismisses it.
     */
    private AlertDialog permissionDialog;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Paired with the unregister call in onDetach, so preference changes reach this fragment
        // only while it is attached.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (context == null) {
            context = getContext();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PreferenceManager preferenceManager = getPreferenceManager();
        if (preferenceManager != null) {

            // Both keys must exist in R.xml.music_settings, because choosePlayerPreference is used
            // below without a null check.
            choosePlayerPreference = preferenceManager.findPreference("choose_music_player");
            expandSwitch = (SwitchPreferenceCompat) preferenceManager.findPreference("music_layout_expand");

            choosePlayerPreference.setOnPreferenceClickListener(this);

            choosePlayerPreference.setSummary(getMusicPlayerApp());
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference != null) {
            Intent intent;
            // Both branches build the same intent, so a click on any preference handled here opens
            // MusicPlayerSettings.
            switch (preference.getKey()) {
            case "choose_music_player" :
                intent = new Intent(context, MusicPlayerSettings.class);
                break;
            default :
                intent = new Intent(context, MusicPlayerSettings.class);
                break;
            }
            startActivity(intent);
        }
        if (activity != null) {
            activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
        }

        // Returning false reports the click as not handled to the preference framework.
        return false;
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.music_settings);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        if (getView() != null) {
            RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
            if (recyclerView != null) {
                // Turns off nested scrolling on the preference list found by R.id.recycler_view;
                // this is skipped if the view has no such child.
                recyclerView.setNestedScrollingEnabled(false);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key or null prefs ends handling at once; only "music_layout_expand" is acted on.
        if (key == null || prefs == null) {
            return;
        }
        try {
            switch (key) {
            case "music_layout_expand":
                // The expanded layout needs notification access; ask for it and switch the option off until granted
                if (prefs.getBoolean(key, false) && !isNotificationListenerEnabled()) {
                    try {
                        // The dialog is created only once, and every later trigger shows that same
                        // instance again.
                        if (permissionDialog == null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.notification_listener_service);
                            builder.setMessage(R.string.notification_listener_service_explanation);
                            builder.setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which) {
                                            try {
												// Opens the system notification-access screen; any
												// failure to start it is swallowed so the dialog
												// click cannot crash.
												startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
												if (activity != null) {
													activity.overridePendingTransition(R.anim.right_to_left, R.anim.empty_anim);
												}
                                            } catch (Throwable ignored) {
                                            }
                                        }
                                    });
                            builder.setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int which) {
                                            // Declining keeps the switch off; it was already
                                            // cleared below when the dialog was shown.
                                            if (expandSwitch != null) {
                                                expandSwitch.setChecked(false);
                                            }
                                        }
                                    });
                            permissionDialog = builder.create();
                        }
                        permissionDialog.show();
                    } catch (Throwable ignored) {
                    }
                    // This runs right after the dialog is shown, whatever the user picks, so the
                    // switch stays off until access exists. setChecked(false) stores false, which
                    // calls this listener again, but getBoolean then returns false, so the branch
                    // is not entered a second time.
                    if (expandSwitch != null) {
                        expandSwitch.setChecked(false);
                    }
                }
                break;
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (choosePlayerPreference != null) {
            choosePlayerPreference.setSummary(getMusicPlayerApp());
        }

        // Returning from system settings without granting access leaves the switch off. Granting
        // access does not turn it on; the user must do that.
        if (!isNotificationListenerEnabled() && expandSwitch != null) {
            expandSwitch.setChecked(false);
        }
    }

    private String getMusicPlayerApp() {
        try {
            // For example, a stored {"app":"Player"} gives the summary "Player". An empty string,
            // malformed JSON or a missing "app" field all give "".
            final String settings = preferences.getString("music_player", "");
            if (!"".equals(settings)) {
                final JSONObject json = new JSONObject(settings);
                return json.getString("app");
            }
        } catch (Throwable t) {
        }
        return "";
    }

    // Checks whether this app is among the enabled notification listeners
    private boolean isNotificationListenerEnabled() {
        try {
            String pkgName = context.getPackageName();
            // The setting holds colon-separated flattened component names, for example
            // "a/.B:c/.D", which splits into two names.
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (String name : names) {
                    final ComponentName cn = ComponentName.unflattenFromString(name);
                    if (cn != null) {
                        // Only the package is compared, so any listener component belonging to
                        // this app counts as enabled. Names that do not parse are skipped.
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }
}
