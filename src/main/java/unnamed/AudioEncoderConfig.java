/*
 * Holds fixed audio encoder settings and turns them into a MediaFormat for an encoder.
 */
package unnamed;

import android.media.MediaFormat;

/**
 * Settings of the audio encoder: bitrate in bit/s, sample rate in Hz, channels, AAC profile.
 */
public class AudioEncoderConfig {
    final String codecName;
    final String mimeType;
    final int bitrate;
    final int sampleRate;
    final int channelCount;
    final int aacProfile;

    public AudioEncoderConfig(String codecName, String mimeType, int bitrate, int sampleRate,
                              int channelCount, int aacProfile) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.aacProfile = aacProfile;
    }

    /**
     * Sample rate and channel count go into createAudioFormat, and the other two settings are set
     * as integer keys, so aacProfile must be an AACObject value of
     * MediaCodecInfo.CodecProfileLevel.
     */
    MediaFormat toFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        return format;
    }
}
