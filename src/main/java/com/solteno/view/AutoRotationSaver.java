/*
 * Copies the owning rotate view's autoRotate flag into the system "accelerometer_rotation"
 * setting, writing 1 for on and 0 for off, and does nothing when that view has no rotation
 * controller.
 */
package com.solteno.view;

import android.provider.Settings;

import unnamed.AutoRotationController;

public final class AutoRotationSaver implements Runnable {
    final RotateActionView view;

    public AutoRotationSaver(RotateActionView rotateActionView) {
        this.view = rotateActionView;
    }

    @Override
    public final void run() {
        if (view.rotationHelper != null) {
            AutoRotationController autoRotationController = view.rotationHelper;
            boolean autoRotate = view.autoRotate;
            Settings.System.putInt(autoRotationController.context.getContentResolver(),
                    "accelerometer_rotation", autoRotate ? 1 : 0);
        }
    }
}
