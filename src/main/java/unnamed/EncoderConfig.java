/*
 * Holds the video encoder settings and builds the MediaFormat from them. Width and height are
 * public; the other settings stay visible only inside the package.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Settings of the video encoder: size, bitrate in bit/s, frame rate, I-frame interval in seconds.
 */
public class EncoderConfig {
    public final int width;
    public final int height;
    final int bitrate;
    final int frameRate;
    final int iframeInterval;
    final String codecName;
    final String mimeType;
    final MediaCodecInfo.CodecProfileLevel profileLevel;

    public EncoderConfig(int width, int height, int bitrate, int frameRate, int iframeInterval,
                         String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel profileLevel) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.iframeInterval = iframeInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.profileLevel = profileLevel;
    }

    /**
     * The encoder takes its frames from an input surface. A null profile leaves the codec's own.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // The interval is in seconds: at a frameRate of 30 and an interval of 1, a key frame is
        // asked for about every 30 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        // Profile and level are set together or not at all.
        if (profileLevel != null) {
            format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
        }
        return format;
    }
}
