/*
 * Reads and writes screen brightness and its automatic mode through Settings.System. The writes
 * need the app to hold permission to change system settings.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

public final class BrightnessController {
    private Context context;
    private String tag = "BrightnessController";

    public BrightnessController(Context context) {
        this.context = context;
    }

    public final void setBrightness(int level) {
        // The level is written as given, with no range check, and a failure here is not caught,
        // unlike in setAutoBrightness.
        Settings.System.putInt(this.context.getContentResolver(), "screen_brightness", level);
    }

    public final void setAutoBrightness(boolean enabled) {
        // A failed write is swallowed, so the mode may stay unchanged without notice.
        try {
            if (enabled) {
                Settings.System.putInt(this.context.getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(this.context.getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Throwable e) {
        }

    }

    public final boolean isAutoBrightness() {
        boolean isAuto = false;

        try {
            // getInt without a default throws when the setting is absent; that and any other
            // failure leave the result false.
            isAuto = Settings.System.getInt(this.context.getContentResolver(), "screen_brightness_mode") == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Throwable t) {
        }

        return isAuto;
    }

    public final int getBrightness() {
        try {
            // A missing brightness setting yields 0.
            return Settings.System.getInt(context.getContentResolver(), 
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            return 0;
        }
    }
}
