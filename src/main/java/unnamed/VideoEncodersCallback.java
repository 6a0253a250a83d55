/*
 * Stores the codec array handed to onResult on the record setup fragment, logs it against the AVC
 * video type and fills the fragment's encoder list from the codec names. It then turns the video
 * settings on: encoder and resolution in any mode, the other four only when the fragment is in
 * advanced mode.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.solteno.fragment.RecordSetupViewFragment;

/**
 * Fills the video encoder list of the record setup screen and enables the video settings.
 */
public final class VideoEncodersCallback implements CodecUtils.Callback {
    private final RecordSetupViewFragment fragment;

    public VideoEncodersCallback(RecordSetupViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(MediaCodecInfo[] infos) {
        fragment.videoCodecs = infos;
        RecordSetupViewFragment.logCodecInfos(infos, MediaFormat.MIMETYPE_VIDEO_AVC);
        CharSequence[] names = RecordSetupViewFragment.getCodecNames(infos);
        // The names serve as both labels and stored values, so the saved preference is an encoder
        // name, not an index.
        fragment.videoEncoderPref.setEntries(names);
        fragment.videoEncoderPref.setEntryValues(names);
        // With no choice stored yet the first encoder is taken.
        if (fragment.videoEncoderPref.getValue() == null && names.length > 0) {
            // An empty array leaves the value null, yet the list below is still enabled.
            fragment.videoEncoderPref.setValueIndex(0);
        }
        fragment.videoEncoderPref.setEnabled(true);
        fragment.resolutionPref.setEnabled(true);
        fragment.orientationPref.setEnabled(fragment.advancedMode);
        fragment.frameRatePref.setEnabled(fragment.advancedMode);
        fragment.videoBitratePref.setEnabled(fragment.advancedMode);
        fragment.iFramePref.setEnabled(fragment.advancedMode);
    }
}
