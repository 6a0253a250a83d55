package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.Qualavio.controlcenter.R;

/**
 * The ongoing "recording mm:ss" notification, with an action that broadcasts STOP_RECORD.
 */
public final class ScreenRecordNotifier {
    private static final String CHANNEL_ID = "screen_record";
    private static final int NOTIFICATION_ID = 0x5c7;
    private final Context context;
    long elapsed;
    Notification.Builder builder;
    Notification notification;

    public ScreenRecordNotifier(Context context) {
        this.context = context;
    }

    NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Shows the elapsed seconds; the notification is built on the first call and updated only when
     * the shown second changes. Runs on the recorder thread, so the builder is read once.
     */
    void updateProgress(long seconds) {
        Notification.Builder builder = this.builder;
        if (builder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.record_channel), NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            Intent stopIntent = new Intent("com.solteno.action.STOP_RECORD").setPackage(context.getPackageName());
            builder.setSmallIcon(R.drawable.action_record_red)
                    .setOngoing(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .addAction(R.drawable.action_record, context.getString(R.string.record_stop_action),
                            PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE));
            this.builder = builder;
        } else if (seconds == elapsed) {
            return;
        }
        elapsed = seconds;
        builder.setContentText(context.getString(R.string.recording, DateUtils.formatElapsedTime(seconds)));
        notification = builder.build();
        getNotificationManager().notify(NOTIFICATION_ID, notification);
    }
}
