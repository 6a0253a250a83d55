/*
 * Starts and stops screen recording from a control-panel button. It depends on a screen-capture
 * result stored statically in ControlCenterService. Without it, a tap opens the capture permission
 * screen. With it, the view builds a ScreenRecordController once, and each later tap either stops
 * a running recording or calls record(). record() checks storage and optional audio permissions,
 * builds encoder settings from saved preferences, creates an mp4 file under the public Movies
 * folder, and starts the recorder on its own handler thread.
 */
package com.solteno.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.os.Environment;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.ProjectionActivity;
import com.solteno.activity.RecordSetupActivity;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.customui.ImageViewClickAnimation;
import com.solteno.service.ControlCenterService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AudioEncoderConfig;
import unnamed.EncoderConfig;
import unnamed.ProfileParser;
import unnamed.ScreenRecordController;
import unnamed.ScreenRecordListener;
import unnamed.ScreenRecorder;

public class RecordActionView extends ImageViewClickAnimation implements View.OnClickListener {
    private static String TAG = "RecordActionView";
    /**
     * Created at most once per view, either in init or on the first tap after capture was granted,
     * and reused for every later tap.
     */
    private ScreenRecordController recordController;
    private Context context;

    public RecordActionView(Context context) {
        super(context);
        init(context);
    }

    public RecordActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Only possible if capture was already granted. Otherwise onClick creates the controller
        // later.
        if (recordController == null && ControlCenterService.resultData != null) {
            recordController = new ScreenRecordController(context, ControlCenterService.resultCode,
                    ControlCenterService.resultData);
        }
        setOnClickListener(this);
    }

    /**
     * The recording state is checked only when the view is attached, so the red pulsing icon
     * reflects a recording that was already running when this view was shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (recordController != null && recordController.isRecording()) {
            setImageResource(R.drawable.action_record_red);
            // Example: alpha goes from 1 to 0.1 over 688 ms and then back in reverse, so one full
            // pulse takes 1376 ms.
            Animation animation = new AlphaAnimation(1, 0.1f);
            animation.setDuration(688);
            // animation repeat count
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(animation);
        } else {
            setImageResource(R.drawable.action_record);
        }
    }

    /**
     * The listener is told first on every tap, whatever happens after.
     */
    @Override
    public void onClick(View view) {
        try {
            if (getOnStartActivityListener() != null) {
                getOnStartActivityListener().onStartActivity();
            }
            // With no stored capture result, the permission screen opens and the controller stays
            // null, so nothing below runs on this tap.
            if (ControlCenterService.resultData == null) {
                Intent intent = new Intent(this.context, ProjectionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
            }
            // Builds the controller on the first tap after the capture result becomes available,
            // for the case where init ran too early to build it.
            if (this.recordController == null && ControlCenterService.resultData != null) {
                this.recordController = new ScreenRecordController(this.context, ControlCenterService.resultCode,
                        ControlCenterService.resultData);
            }
            // Each tap that has a controller toggles: stop if recording, otherwise try to start.
            if (this.recordController != null) {
                if (this.recordController.isRecording()) {
                    this.recordController.stopRecording();
                } else {
                    record();
                }
            }
        } catch (Throwable e) {
            Toast.makeText(this.context, R.string.record_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads everything from the controller's fields and preferences. A recorder is built only if
     * none exists yet, and the start block near the end runs for whichever recorder is present,
     * new or old.
     */
    private void record() {
        ScreenRecordController controller = this.recordController;
        PackageManager packageManager = controller.context.getPackageManager();
        String packageName = controller.context.getPackageName();
        // Audio permission counts as granted when recording with audio is switched off.
        int audioPermission = controller.getBoolPref("record_with_audio")
                ? packageManager.checkPermission("android.permission.RECORD_AUDIO", packageName) : PackageManager.PERMISSION_GRANTED;
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the OR is 0 only when both
        // checks return 0. For example, 0 | -1 gives -1, which leads to the permission request in
        // the else branch.
        if ((packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName)
                | audioPermission) == PackageManager.PERMISSION_GRANTED) {
            if (controller.recorder == null) {
                // This reads ScreenRecordController's own static capture result, not the one in
                // ControlCenterService that onClick checks.
                if (controller.projectionManager != null && ScreenRecordController.resultData != null) {
                    controller.mediaProjection = controller.projectionManager.getMediaProjection(
                            ScreenRecordController.resultCode, ScreenRecordController.resultData);
                    // If no projection is returned, no recorder is built and the start block below
                    // does nothing.
                    if (controller.mediaProjection != null) {
                        AudioEncoderConfig audioConfig = null;
                        // With no saved video encoder there are no video settings, which leads to
                        // the failure branch further down.
                        String videoCodec = controller.getStringPref("preference_video_encode", null);
                        EncoderConfig videoConfig;
                        if (videoCodec == null) {
                            videoConfig = null;
                        } else {
                            String[] resolution = controller.getStringPref("preference_resolution", "480x360")
                                    .split("x");
                            // The resolution must be exactly "WIDTHxHEIGHT". Anything else throws
                            // and is caught in onClick, which shows record_error.
                            if (resolution.length != 2) {
                                throw new IllegalArgumentException();
                            }
                            int[] size = {Integer.parseInt(resolution[0]), Integer.parseInt(resolution[1])};
                            // orientation "2" keeps the resolution's order, any other swaps width and height
                            int landscape = "2".equals(controller.getStringPref("preference_orientation", "1"))
                                    ? 1 : 0;
                            // Example: the default "480x360" with the default orientation "1"
                            // gives landscape 0, so width is size[1] = 360 and height is size[0] =
                            // 480.
                            int width = size[landscape ^ 1];
                            int height = size[landscape];
                            int frameRate = controller.parseIntPref("preference_frame_rate");
                            int iframeInterval = controller.getIntPref("preference_iframe", 5);
                            // The stored value is multiplied by 1000, so a saved 800 becomes
                            // 800000.
                            int bitrate = controller.parseIntPref("preference_video_bitrate") * 1000;
                            MediaCodecInfo.CodecProfileLevel profileLevel = ProfileParser.toProfileLevel(
                                    controller.getStringPref("preference_avc_profile", "Default"));
                            videoConfig = new EncoderConfig(width, height, bitrate, frameRate, iframeInterval,
                                    videoCodec, "video/avc", profileLevel);
                        }
                        if (controller.getBoolPref("record_with_audio")) {
                            String audioCodec = controller.getStringPref("preference_audio_encoder", null);
                            if (audioCodec != null) {
                                int bitrate = controller.parseIntPref("preference_audio_bitrate") * 1000;
                                int sampleRate = controller.parseIntPref("preference_audio_sample_rate");
                                // Audio settings are built only when audio recording is on and an
                                // audio encoder is saved; otherwise audioConfig stays null when
                                // passed to the recorder.
                                int channelCount = controller.getIntPref("preference_audio_channel", 1);
                                MediaCodecInfo.CodecProfileLevel profileLevel = ProfileParser.toProfileLevel(
                                        controller.getStringPref("preference_aac_profile", "Default"));
                                // When the parser returns null, the AAC profile falls back to 1.
                                int profile = profileLevel == null ? 1 : profileLevel.profile;
                                audioConfig = new AudioEncoderConfig(audioCodec, "audio/mp4a-latm", bitrate,
                                        sampleRate, channelCount, profile);
                            }
                        }
                        // Without video settings, the projection obtained above is released, a
                        // failure toast is shown, and the recording setup screen opens.
                        if (videoConfig == null) {
                            controller.mediaProjection.stop();
                            controller.showToast(controller.context.getString(R.string.create_record_fails));
                            Intent intent = new Intent(controller.context, RecordSetupActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            controller.context.startActivity(intent);
                        } else {
                            // Files go into a ScreenCaptures folder inside the shared Movies
                            // directory.
                            File directory = new File(
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                                    "ScreenCaptures");
                            // If the folder can't be made, no recorder is set, so the start block
                            // below is skipped, and the projection obtained above is released.
                            if (!directory.exists() && !directory.mkdirs()) {
                                Toast.makeText(controller.context, R.string.record_cancel, Toast.LENGTH_SHORT)
                                        .show();
                                controller.mediaProjection.stop();
                            } else {
                                // Locale.US keeps the timestamp in ASCII digits whatever the
                                // device locale. With the example size above, the name looks like
                                // "Screen-<yyyyMMdd-HHmmss>-360x480.mp4".
                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                                File file = new File(directory,
                                        "Screen-" + format.format(new Date()) + "-" + videoConfig.width + "x"
                                                + videoConfig.height + ".mp4");
                                ScreenRecorder screenRecorder = new ScreenRecorder(videoConfig, audioConfig,
                                        controller.mediaProjection, file.getAbsolutePath());
                                // The callback receives both the controller and the output file.
                                screenRecorder.callback = new ScreenRecordListener(controller, file);
                                // Storing the recorder here lets the start block below run on this
                                // same tap.
                                controller.recorder = screenRecorder;
                            }
                        }
                    }
                } else {
                    controller.showToast(controller.context.getString(R.string.record_error));
                }
            }
            if (controller.recorder != null) {
                ScreenRecorder screenRecorder = controller.recorder;
                // A recorder whose handler thread already exists throws here, so each recorder can
                // be started only once; the exception reaches onClick's catch.
                if (screenRecorder.handlerThread != null) {
                    throw new IllegalStateException();
                }
                // The recorder's work runs on its own HandlerThread named "ScreenRecorder", and
                // message 0 is the first one sent to its handler.
                screenRecorder.handlerThread = new HandlerThread("ScreenRecorder");
                screenRecorder.handlerThread.start();
                screenRecorder.handler = screenRecorder.new RecorderHandler(
                        screenRecorder.handlerThread.getLooper());
                screenRecorder.handler.sendEmptyMessage(0);
                // stopReceiver is registered for the STOP_RECORD broadcast each time a recording
                // is started.
                controller.context.registerReceiver(controller.stopReceiver,
                        new IntentFilter("com.solteno.action.STOP_RECORD"));
            }
        } else {
            // Without the needed permissions, the permission screen opens, and the extra tells it
            // whether audio permission is also wanted.
            boolean audio = controller.getBoolPref("record_with_audio");
            Intent intent = new Intent(controller.context, RequestPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("EXTRA_RECORD_PERMISSION");
            intent.putExtra("EXTRA_RECORD_PERMISSION", audio);
            controller.context.startActivity(intent);
        }
    }

}
