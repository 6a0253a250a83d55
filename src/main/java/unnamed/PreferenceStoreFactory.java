package unnamed;

import android.content.Context;

/**
 * Hands out the one PreferenceStore of the process.
 */
public final class PreferenceStoreFactory {

    private static PreferenceStore instance;

    private PreferenceStoreFactory() {
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }
}
