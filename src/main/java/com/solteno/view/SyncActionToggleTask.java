/*
 * Writes the view's syncEnabled flag to the device-wide master auto-sync setting, so callers set
 * the flag before posting.
 */
package com.solteno.view;

import android.content.ContentResolver;

public final class SyncActionToggleTask implements Runnable {

    final SyncActionView view;

    public SyncActionToggleTask(SyncActionView v) {
        this.view = v;
    }

    @Override
    public void run() {
        ContentResolver.setMasterSyncAutomatically(view.syncEnabled);
    }
}
