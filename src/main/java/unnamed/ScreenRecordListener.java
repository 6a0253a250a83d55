/*
 * Listens to a ScreenRecorder writing one file and reports to the owning controller. Progress
 * updates the notifier with whole units of 1000 since the first report. Stop ends the session,
 * then either announces the file to the media scanner or shows the error and deletes the file.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.Qualavio.controlcenter.R;

import java.io.File;

public final class ScreenRecordListener implements ScreenRecorder.Listener {
    final ScreenRecordController controller;
    final File file;
    long startTime;

    public ScreenRecordListener(ScreenRecordController controller, File file) {
        this.controller = controller;
        this.file = file;
        this.startTime = 0L;
    }

    @Override
    public final void onStart() {
        this.controller.notifier.updateProgress(0L);
    }

    @Override
    public final void onProgress(long prog) {
        // The first positive value becomes the origin. For example, a start of 5000 and a later
        // 17500 give (17500 − 5000) / 1000 = 12, truncated by integer division.
        if(this.startTime <= 0L) {
            this.startTime = prog;
        }

        prog = (prog - this.startTime) / 1000L;
        this.controller.notifier.updateProgress(prog);
    }

    @Override
    public final void onStop(Throwable error) {
        try {
            // stopRecording runs first in both cases; any exception here, including one from the
            // deletion, is swallowed.
            this.controller.stopRecording();
            if(error == null) {
                Intent scanIntent = (new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")).addCategory("android.intent.category.DEFAULT");
                scanIntent.setData(Uri.fromFile(this.file));
                this.controller.context.sendBroadcast(scanIntent);
            } else {
                this.controller.showToast(this.controller.context.getString(R.string.record_error) + error);
                Logger.logError(error);
                this.file.delete();
            }

        } catch (Throwable t) {
        }
    }
}
