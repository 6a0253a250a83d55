/*
 * Lets the user pick one launchable installed app and remembers its package name in the default
 * shared preferences under the key field. onCreate sets up the list and starts LoadAppsTask, which
 * shows a loading dialog, builds a sorted list of label and package pairs off the UI thread, then
 * creates the adapter with the saved app's row preselected. A tap writes the package at the tapped
 * index back under the same key. The applications field is filled by the background load and read
 * by the click handler, so taps index the very list the adapter was built from.
 */
package com.solteno.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AppListAdapter;
import unnamed.BaseLocaleActivity;
import unnamed.LoadingDialog;
import unnamed.Logger;
import unnamed.UiUtils;

@SuppressWarnings("unchecked")
public class ChooseClockSettings extends BaseLocaleActivity implements AppListAdapter.OnItemClickListener {

    private String TAG = "ChooseClockSettings";
    private Context context;
    private SharedPreferences preferences;
    /**
     * Filled in place and returned by loadInstalledApps, so the adapter and onItemClick share one
     * list; each entry keeps the label in first and the package name in third.
     */
    private ArrayList<UiUtils.StringTriple> applications = new ArrayList<>();
    /**
     * The preference the chosen package is stored under; the calculator and camera pickers set
     * their own.
     */
    protected String key = "clock_application";

    private AppListAdapter adapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_application_settings);

        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        recyclerView = findViewById(R.id.list_player);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        new LoadAppsTask().execute();
    }

    /**
     * Runs on the AsyncTask worker thread, which is why toasts are posted with runOnUiThread. Any
     * throwable yields null, and onPostExecute then builds no adapter; an empty list is still
     * returned, giving an empty adapter plus the toast.
     */
    private ArrayList<UiUtils.StringTriple> loadInstalledApps() {
        try {
            if (applications == null) {
                applications = new ArrayList<>();
            }
            applications.clear();
            final PackageManager packageManager = context.getPackageManager();
            final List<PackageInfo> packList = packageManager.getInstalledPackages(0);
            for (int i = 0; i < packList.size(); i++) {
                final PackageInfo packInfo = packList.get(i);
                // Packages without a launch intent are skipped, so only apps that can be started
                // appear in the list.
                if (packageManager.getLaunchIntentForPackage(packInfo.packageName) == null || packageManager.getLaunchIntentForPackage(packInfo.packageName).toString().isEmpty()) {
                    continue;
                }
                final UiUtils.StringTriple app = new UiUtils.StringTriple();
                app.first = packInfo.applicationInfo.loadLabel(packageManager).toString();
                app.third = packInfo.packageName;
                applications.add(app);
            }
            // Sorting by label, ignoring case, fixes the order the adapter shows;
            // findSavedPosition and onItemClick both rely on indexes in this order.
            Collections.sort(applications, new Comparator<UiUtils.StringTriple>() {
                @Override
                public int compare(final UiUtils.StringTriple first, final UiUtils.StringTriple second) {
                    return String.CASE_INSENSITIVE_ORDER.compare(first.first, second.first);
                }
            });
            if (applications == null || applications.isEmpty()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Throwable ignored) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
        return applications;
    }

    /**
     * Returns the index of the saved package in avApp, or -1 when nothing is saved or the package
     * is not in the list. For packages [a, b, c] with b saved, the loop stops at i = 1 and returns
     * 1.
     */
    private int findSavedPosition(ArrayList<UiUtils.StringTriple> avApp) {
        int currentPosition = -1;
        // The same key is written in onItemClick, and it stores the package name, not the
        // label.
        String savedPackage = getSavedPackage();
        if (!"".equals(savedPackage)) {
            try {
                for (int i = 0; i < avApp.size(); i++) {
                    if (avApp.get(i).third.equals(savedPackage)) {
                        currentPosition = i;
                        break;
                    }
                }
            } catch (Throwable t) {
                Logger.logError(t);
            }
        }

        return currentPosition;
    }

    /**
     * Declared as a raw AsyncTask, so the result arrives as Object and is cast back; the
     * class-level unchecked suppression covers that cast.
     */
    final class LoadAppsTask extends AsyncTask {
        private LoadingDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new LoadingDialog(ChooseClockSettings.this);
            // The dialog cannot be cancelled by the user; it is closed only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Object doInBackground(Object[] parameters) {
            return loadInstalledApps();
        }

        protected void onPostExecute(Object result) {
            try {
                ArrayList<UiUtils.StringTriple> avApp = (ArrayList<UiUtils.StringTriple>) result;
                if (avApp != null) {
                    adapter = new AppListAdapter(context, avApp, findSavedPosition(avApp));
                    // The click listener is attached only when the list view exists, so without it
                    // taps never reach onItemClick.
                    if (recyclerView != null) {
                        recyclerView.setAdapter(adapter);
                        adapter.onItemClickListener = ChooseClockSettings.this;
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            if (adapter != null) {
                // Redraws every row before the new choice is saved.
                adapter.notifyDataSetChanged();
            }
            // The position indexes the same sorted list the adapter shows, so row i maps to the
            // i-th entry; an out-of-range index throws and is swallowed, leaving the saved package
            // unchanged.
            UiUtils.StringTriple app = applications.get(position);
            String packName = app.third;
            savePackage(packName);
        } catch (Throwable t) {
        }
    }

    /**
     * The chosen package, "" when none. The custom action picker keeps it in a favourites slot.
     */
    protected String getSavedPackage() {
        return preferences.getString(key, "");
    }

    protected void savePackage(String packName) {
        // apply writes to disk in the background, but the in-memory value is updated at once, so a
        // following getSavedPackage already sees the new package.
        preferences.edit().putString(key, packName).apply();
    }
}
