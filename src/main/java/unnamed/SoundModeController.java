/*
 * Wraps AudioManager and NotificationManager to read stream volumes and limits, to check silent
 * ringer mode and do-not-disturb access, and to set the music volume.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public final class SoundModeController {
    public Context context;
    public AudioManager audioManager;
    private String tag = "SoundModeController";

    public SoundModeController(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public final int getMaxVolume(int stream) {
        // stream is an AudioManager stream constant; this assumes audioManager is not null,
        // whereas isSilentMode checks for that.
        return this.audioManager.getStreamMaxVolume(stream);
    }

    public final boolean isSilentMode() {
        return this.audioManager != null && this.audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    public final int getVolume(int stream) {
        return this.audioManager.getStreamVolume(stream);
    }

    public final boolean hasDndAccess() {
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 23 there is no policy-access grant to check, so access is reported as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
    }

    public final void setVolume(int lvl) {
        try {
            // Always targets STREAM_MUSIC; flags 0 means no volume UI is shown, and any failure is
            // swallowed.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lvl, 0);
        } catch (Throwable e) {
        }
    }
}
