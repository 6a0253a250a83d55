/*
 * Holds the Wi-Fi system service for other code to use.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class WifiController {
    public Context context;
    public WifiManager wifiManager;

    public WifiController(Context context) {
        this.context = context;
        // Looked up from the application context, since a WifiManager taken from an activity
        // context can keep that activity alive on older Android versions.
        this.wifiManager = (WifiManager)this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
