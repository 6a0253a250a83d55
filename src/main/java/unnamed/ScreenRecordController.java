/*
 * Holds the state of one screen recording session: the projection grant, the active recorder, a
 * notifier and a receiver for a stop action. The constructor stores the projection result in
 * static fields, so the grant of the last controller built is the one every instance sees.
 * stopRecording clears the notification, stops the recorder, announces the file and opens a viewer
 * for it. It then unregisters the receiver and stops the projection. The preference helpers read
 * recording options stored as strings.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import java.io.File;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ScreenRecordController {
    public Context context;
    public ScreenRecorder recorder;
    public MediaProjection mediaProjection;
    public MediaProjectionManager projectionManager;
    public static int resultCode;
    public static Intent resultData;
    private PreferenceStore prefs;
    private String tag = "ScreenRecordController";
    /**
     * Only the matching action triggers stopRecording, and stopRecording unregisters this receiver
     * before stopping the projection.
     */
    public BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if("com.solteno.action.STOP_RECORD".equals(intent.getAction())) {
                ScreenRecordController.this.stopRecording();
            }
        }
    };
    ScreenRecordNotifier notifier;

    public ScreenRecordController(Context context, int resultCode, Intent intent) {
        this.context = context;
        this.notifier= new ScreenRecordNotifier(this.context);
        this.prefs = PreferenceStoreFactory.getInstance(this.context);
        this.projectionManager = (MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        ScreenRecordController.resultCode = resultCode;
        ScreenRecordController.resultData = intent;
    }

    /**
     * A missing key yields the default as text, and a value that is not a number falls back to
     * defaultValue; for example, "abc" with default 8 returns 8.
     */
    public final int getIntPref(String key, int defaultValue) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));

        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public final String getStringPref(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * With no recorder, only the notification is cleared and the receiver and projection are torn
     * down; any exception ends the teardown at that step.
     */
    public final void stopRecording() {
        try {
            // Resets the notifier's elapsed time and cached notification so a later session starts
            // fresh; cancelAll removes every notification this app has posted.
            notifier.elapsed = 0L;
            notifier.builder = null;
            notifier.notification = null;
            notifier.getNotificationManager().cancelAll();

            if(recorder != null) {
                // The path is captured before stop so the toast and both intents can refer to the
                // file.
                File file = new File(recorder.outputPath);
                recorder.stop();

                Toast.makeText(context, context.getString(R.string.record_stop, file), Toast.LENGTH_LONG).show();
                // Notify the media scanner that a new file is available so it is added to the media database
                Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                scanIntent.setData(Uri.fromFile(file));
                context.sendBroadcast(scanIntent);

                // The saved policy is restored in finally, even if starting the viewer throws.
                StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();

                try {
                    // Relax the policy so a file:// uri can be handed to the viewer
                    StrictMode.setVmPolicy((new StrictMode.VmPolicy.Builder()).build());
                    Intent viewIntent = new Intent("android.intent.action.VIEW");
                    viewIntent.addCategory("android.intent.category.DEFAULT");
                    viewIntent.setDataAndType(Uri.fromFile(file), "video/avc");
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(viewIntent);

                    } catch (ActivityNotFoundException ignored) {

                    }
                } finally {
                    StrictMode.setVmPolicy(oldPolicy);
                }
            }

            // From here on isRecording reports false.
            recorder = null;
            context.unregisterReceiver(stopReceiver);
            mediaProjection.stop();

        } catch (Throwable e) {
        }
    }

    public final void showToast(String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public final boolean isRecording() {
        return recorder != null;
    }

    /**
     * A failing read returns true, while the fallback passed to prefs is false.
     */
    public final boolean getBoolPref(String key) {
        try {
            return prefs.getBoolean(key, false);

        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Parses the stored string with "2" as the fallback and returns 1 if reading or parsing fails;
     * for example, "x" gives 1.
     */
    public final int parseIntPref(String key) {
        try {
            return Integer.parseInt(prefs.getString(key, "2"));

        } catch (Throwable t) {
            return 1;
        }
    }
}
