/*
 * Reports whether airplane mode is on by reading the system setting through the supplied context's
 * content resolver.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class AirplaneModeChecker {
    public Context context;

    public AirplaneModeChecker(Context context) {
        this.context = context;
    }

    public final boolean isAirplaneModeOn() {
        // From API 17 the flag lives in Settings.Global, before that in Settings.System; a missing
        // value defaults to 0, which reads as off.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.Global.getInt(this.context.getContentResolver(), "airplane_mode_on", 0) != 0 : Settings.System.getInt(this.context.getContentResolver(), "airplane_mode_on", 0) != 0;
    }
}
