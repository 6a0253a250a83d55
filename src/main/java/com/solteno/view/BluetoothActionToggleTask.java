/*
 * Switches the Bluetooth adapter on or off to match the given view's bluetoothOn flag. If the
 * controller has no adapter yet, it fetches the default one first. Any failure is logged rather
 * than thrown.
 */
package com.solteno.view;

import android.bluetooth.BluetoothAdapter;

import unnamed.BluetoothController;
import unnamed.Logger;

public final class BluetoothActionToggleTask implements Runnable {
    final BluetoothActionView view;

    public BluetoothActionToggleTask(BluetoothActionView view) {
        this.view = view;
    }

    public final void run() {
        if (this.view.bluetoothController != null) {
            BluetoothController controller = this.view.bluetoothController;
            // The flag is read when run executes, so the wanted state must already be in
            // bluetoothOn at that moment.
            boolean enable = this.view.bluetoothOn;
            try {
                if (controller.adapter == null) {
                    controller.adapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (enable) {
                    controller.adapter.enable();
                    return;
                }
                controller.adapter.disable();
            } catch (Throwable e) {
                Logger.logError(e);
            }
        }
    }
}
