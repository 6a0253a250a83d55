/*
 * Reads and sets the system screen-off timeout in milliseconds, mapping a level index to one of
 * six fixed durations.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

public final class ScreenTimeoutController {
    private Context context;
    private String tag = "ScreenTimeOutController";

    public ScreenTimeoutController(Context context) {
        this.context = context;
    }

    public final int getTimeout() {
        try {
            // Falls back to 30000 when the setting is missing or cannot be read.
            return Settings.System.getInt(this.context.getContentResolver(), "screen_off_timeout");
        } catch (Throwable e) {
            return 30000;
        }
    }

    public final void setTimeout(int lvl) {
        try {
            // Level 1, and any level outside 0–5, keeps this 30000 default. Levels 0 to 5 map to
            // 15000, 30000, 60000, 120000, 600000 and 1800000.
            int timeout = 30000;

            switch(lvl) {
                case 0:
                    timeout = 15000;
                    break;
                case 2:
                    timeout = 60000;
                    break;
                case 3:
                    timeout = 120000;
                    break;
                case 4:
                    timeout = 600000;
                    break;
                case 5:
                    timeout = 1800000;
                    break;
            }

            // A failed write, such as one made without permission to change system settings, is
            // swallowed.
            Settings.System.putInt(this.context.getContentResolver(), "screen_off_timeout", timeout);

        } catch (Throwable t) {
        }
    }
}
