/*
 * Applies the ringer mode that SilentActionView.state asks for: true means go silent, false means
 * go back to normal ringing. Silent is set only when the controller reports notification policy
 * access; without it the ringer is left as is and the user is sent to the system access screen
 * instead. Normal mode is set without that check.
 */
package com.solteno.view;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import unnamed.SoundModeController;

public final class SilentActionToggleTask implements Runnable {
    final SilentActionView view;

    public SilentActionToggleTask(SilentActionView v) {
        this.view = v;
    }

    @Override
    public void run() {
        if (view.soundModeController != null) {
            if (view.state) {
                if (view.soundModeController.hasDndAccess()) {
                    SoundModeController controller = view.soundModeController;
                    // A null AudioManager leaves the ringer unchanged but still returns, so the
                    // settings screen is not opened.
                    if (controller.audioManager != null) {
                        controller.audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                    return;
                }
                SoundModeController controller = view.soundModeController;
                // Without notification policy access, ask the user to grant it
                try {
                    // The access settings action exists from API 23; on older releases nothing
                    // happens here.
                    if (!controller.hasDndAccess() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        controller.context.startActivity(intent);
                    }
                } catch (Throwable t) {
                    Toast.makeText(controller.context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            SoundModeController controller = view.soundModeController;
            if (controller.audioManager != null) {
                controller.audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }
    }
}
