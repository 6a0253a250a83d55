/*
 * Logs throwables at error level under one tag, with their stack trace.
 */
package unnamed;

import android.util.Log;

public final class Logger {

    private static final String TAG = "ControlCenter";

    private Logger() {
    }

    public static void logError(Throwable throwable) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
