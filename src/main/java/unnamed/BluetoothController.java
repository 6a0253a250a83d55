/*
 * Reports whether the device's default Bluetooth adapter exists and is enabled.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public final class BluetoothController {
    private Context context;
    public BluetoothAdapter adapter;

    public BluetoothController(Context context) {
        this.context = context;

        // getDefaultAdapter returns null on devices without Bluetooth, which isBluetoothOn treats
        // as off.
        adapter =  BluetoothAdapter.getDefaultAdapter();
    }

    public final boolean isBluetoothOn() {
        boolean connected = false;

        // Any exception, such as a missing permission, is swallowed and yields false.
        try {
//            if supported
            if (this.adapter != null && this.adapter.isEnabled()) {
                connected = true;
            }
        } catch (Throwable e) {

        }

        return connected;
    }
}
