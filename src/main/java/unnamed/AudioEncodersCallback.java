package unnamed;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.solteno.fragment.RecordSetupViewFragment;

/**
 * Fills the audio encoder list of the record setup screen and enables the audio settings.
 */
public final class AudioEncodersCallback implements CodecUtils.Callback {
    private final RecordSetupViewFragment fragment;

    public AudioEncodersCallback(RecordSetupViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(MediaCodecInfo[] infos) {
        fragment.audioCodecs = infos;
        RecordSetupViewFragment.logCodecInfos(infos, MediaFormat.MIMETYPE_AUDIO_AAC);
        CharSequence[] names = RecordSetupViewFragment.getCodecNames(infos);
        fragment.audioEncoderPref.setEntries(names);
        fragment.audioEncoderPref.setEntryValues(names);
        // With no choice stored yet the first encoder is taken.
        if (fragment.audioEncoderPref.getValue() == null && names.length > 0) {
            fragment.audioEncoderPref.setValueIndex(0);
        }
        fragment.audioEncoderPref.setEnabled(true);
        fragment.audioChannelPref.setEnabled(fragment.advancedMode);
    }
}
