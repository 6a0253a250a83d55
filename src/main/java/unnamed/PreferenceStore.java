package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the app's default preferences and tells its listeners of every change of that file.
 */
public class PreferenceStore implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface PreferenceListener {
        void onPreferenceChanged(String key);
    }

    private final SharedPreferences preferences;
    private final CopyOnWriteArrayList<PreferenceListener> listeners = new CopyOnWriteArrayList<>();

    PreferenceStore(Context context) {
        preferences = PreferenceUtils.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void addListener(PreferenceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        for (PreferenceListener listener : listeners) {
            listener.onPreferenceChanged(key);
        }
    }
}
