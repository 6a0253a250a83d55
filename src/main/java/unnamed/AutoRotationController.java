/*
 * Reports whether screen auto-rotation is enabled, from the system setting.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

public final class AutoRotationController {
    public Context context;

    public AutoRotationController(Context context) {
        this.context = context;
    }

    public final boolean isAutoRotationOn() {
        // Only the value 1 counts as on; a missing setting defaults to 0 and reads as off.
        return Settings.System.getInt(this.context.getContentResolver(), "accelerometer_rotation", 0) == 1;
    }
}
