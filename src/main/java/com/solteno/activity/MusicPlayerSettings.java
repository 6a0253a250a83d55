/*
 * Lets the user pick a music player. An AsyncTask lists, off the UI thread, every app with a
 * receiver for MEDIA_BUTTON broadcasts, sorts them by label, and shows them in a RecyclerView
 * behind a loading dialog the user cannot cancel. The earlier choice is found by matching its
 * saved receiver class name, so the adapter can mark it. A tap saves the chosen entry as a JSON
 * string under "music_player".
 */
package com.solteno.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.AppListAdapter;
import unnamed.BaseLocaleActivity;
import unnamed.LoadingDialog;
import unnamed.UiUtils.StringTriple;

public class MusicPlayerSettings extends BaseLocaleActivity implements AppListAdapter.OnItemClickListener {
    private String TAG = "MusicPlayerSettings";
    private Context context;
    private SharedPreferences preferences;
    /**
     * Refilled in place by loadPlayerApps and handed to the adapter; onItemClick indexes this same
     * list, so adapter positions match.
     */
    private ArrayList<StringTriple> playerApps = new ArrayList<>();

    private RecyclerView recyclerView;
    private AppListAdapter adapter = null;

    /**
     * Returns the index in apps whose receiver class name (second) equals the saved JSON's "name".
     * It returns -1 when nothing is saved, nothing matches, or the JSON cannot be parsed. Example:
     * a saved name equal to the third sorted entry's class name gives 2.
     */
    private int findSavedPlayerIndex(ArrayList<StringTriple> apps){
        int index = -1;
        String music_player = preferences.getString("music_player", "");
        if (!"".equals(music_player)) {
            try {
                String savedName = new JSONObject(music_player).getString("name");
                for(int i=0; i<apps.size(); i++){
                    if(apps.get(i).second.equals(savedName)){
                        index = i;
                        break;
                    }
                }
            } catch (Throwable th) {
                Logger.logError(th);
            }
        }
        return index;
    }

    /**
     * Runs on the background thread. Each MEDIA_BUTTON receiver becomes one StringTriple holding
     * the label in first, the receiver class name in second and the package in third. An app with
     * several such receivers appears once per receiver.
     */
    private ArrayList<StringTriple> loadPlayerApps(){
        try {
            String appName;
            String pkgName;
            String name;
            
            StringTriple playerApp;
            if(playerApps != null){
                playerApps.clear();
            }

            final Intent intent = new Intent("android.intent.action.MEDIA_BUTTON");
            final PackageManager packageManager = getPackageManager();
            final List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
            for (int i = 0; i < receivers.size(); i++) {
                final ResolveInfo resolveInfo = receivers.get(i);
                appName = resolveInfo.loadLabel(this.getPackageManager()).toString();
                pkgName = resolveInfo.activityInfo.packageName;
                name = resolveInfo.activityInfo.name;
                playerApp = new StringTriple();
                playerApp.first = appName;
                playerApp.third = pkgName;
                playerApp.second = name;
                playerApps.add(playerApp);
            }

            // Sorts by label ignoring case, so "vlc" and "VLC Player" sit next to entries starting
            // with V.
            Collections.sort(playerApps, new Comparator<StringTriple>() {
                @Override
                public int compare(StringTriple a, StringTriple b) {
                    return String.CASE_INSENSITIVE_ORDER.compare(a.first, b.first);
                }
            });

            // An empty list is still returned, so the adapter shows nothing while a toast
            // explains. Toasts are posted with runOnUiThread because this method runs in
            // doInBackground.
            if (playerApps == null || playerApps.isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return playerApps;
        } catch (Throwable th) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
                }
            });
            // null marks a failed query; onPostExecute then builds no adapter.
            return null;
        }
    }

    final class AppLoadTask extends AsyncTask<Void, Void, ArrayList<StringTriple>> {
        private LoadingDialog progressDialog;

        private AppLoadTask() {
        }

        @Override
        protected final ArrayList<StringTriple> doInBackground(Void[] params) {
            return loadPlayerApps();
        }

        @Override
        protected final void onPostExecute(ArrayList<StringTriple> apps) {
            try {
                if(apps != null){
                    // The saved index is looked up against the freshly sorted list, since earlier
                    // positions are not kept.
                    adapter = new AppListAdapter(context, apps, findSavedPlayerIndex(apps));
                    if(recyclerView != null){
                        recyclerView.setAdapter(adapter);
                        adapter.onItemClickListener = MusicPlayerSettings.this;
                    }
                }

                // The dialog is dismissed even when loading failed, so the screen does not stay
                // blocked.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Throwable th) {
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Shown before the query starts and not cancelable, so the list cannot be tapped while
            // it is being refilled.
            progressDialog = new LoadingDialog(MusicPlayerSettings.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_application_settings);

        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        recyclerView = findViewById(R.id.list_player);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        new AppLoadTask().execute();
    }

    /**
     * Saves the tapped entry as JSON with "app", "pkg" and "name"; findSavedPlayerIndex matches on
     * "name" at the next load. Any failure, such as a position outside the list, is swallowed and
     * nothing is saved.
     */
    @Override
    public final void onItemClick(final int position) {
        try {
            String json;
            StringTriple playerApp;
            JSONObject jsonObject;
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
            playerApp = playerApps.get(position);
            jsonObject = new JSONObject();
            try {
                jsonObject.put("app", playerApp.first);
                jsonObject.put("pkg", playerApp.third);
                jsonObject.put("name", playerApp.second);
            } catch (JSONException e) {
                Logger.logError(e);
            }

            json = jsonObject.toString();
            preferences.edit().putString("music_player", json).apply();
        } catch (Throwable th) {
        }
    }
}
