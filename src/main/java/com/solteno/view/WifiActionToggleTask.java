package com.solteno.view;

import android.content.Intent;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import unnamed.WifiController;

public final class WifiActionToggleTask implements Runnable {
    final WifiActionView view;

    public WifiActionToggleTask(WifiActionView v) {
        this.view = v;
    }

    @Override
    public void run() {
        if (view.wifiController != null) {
            WifiController controller = view.wifiController;
            // Target state comes from the view, so the caller sets wifiEnabled before posting.
            boolean enabled = view.wifiEnabled;
            try {
                // Any Throwable here, such as a missing permission, or a refusal returned as false,
                // as from Android 10 on, leads to the settings fallback below.
                if (!controller.wifiManager.setWifiEnabled(enabled)) {
                    throw new IllegalStateException("setWifiEnabled refused");
                }
            } catch (Throwable t) {
                // Fall back to the system Wi-Fi settings screen
                try {
                    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    controller.context.startActivity(intent);
                } catch (Throwable t1) {
                    // A toast is shown only when the settings screen cannot be opened either.
                    Toast.makeText(controller.context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
