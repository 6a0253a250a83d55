/*
 * Starts ControlCenterService whenever a broadcast arrives, unless the "switchEnable" preference
 * is false. The intent is only checked for null; its content is never read.
 */
package com.solteno.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solteno.service.ControlCenterService;

import unnamed.PreferenceUtils;

public class BootReceiver extends BroadcastReceiver {
    private String tag = "BootReceiver";
    private Context context;

    /**
     * Returns true both when the key is missing and when reading preferences throws, so a failure
     * still lets the service start.
     */
    private boolean isSwitchEnabled() {
        try {
            return PreferenceUtils.getDefaultSharedPreferences(context).getBoolean("switchEnable", true);
        } catch (Throwable th) {
            return true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            // Stored in the field because isSwitchEnabled reads the context from there, so this
            // must be set before that call.
            this.context = context;
            if (isSwitchEnabled()) {
                intent = new Intent(this.context, ControlCenterService.class);
                this.context.startService(intent);
            }
        } catch (Throwable e) {
            // Starting the service may fail; ignore it on boot
        }
    }
}
