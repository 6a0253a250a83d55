package com.solteno.view;

import android.bluetooth.BluetoothAdapter;

import unnamed.BluetoothController;
import unnamed.Logger;

/**
 * Applies view.bluetoothOn to the adapter: true enables Bluetooth, false disables it.
 */
public final class BluetoothActionView$1 implements Runnable {
    final BluetoothActionView view;

    public BluetoothActionView$1(BluetoothActionView this$0) {
        this.view = this$0;
    }

    public final void run() {
        if (this.view.bluetoothManager != null) {
            BluetoothController controller = this.view.bluetoothManager;
            boolean enable = this.view.bluetoothOn;
            try {
                // The adapter is fetched lazily; on a device without Bluetooth it stays null, the
                // call throws, and the error is only logged.
                if (controller.adapter == null) {
                    controller.adapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (enable) {
                    controller.adapter.enable();
                    // Returns here so disable is never called after enable.
                    return;
                }
                controller.adapter.disable();
            } catch (Throwable e) {
                Logger.logError(e);
            }
        }
    }
}
