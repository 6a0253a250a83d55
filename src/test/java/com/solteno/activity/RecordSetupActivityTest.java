/*
 * Robolectric tests for the recording setup screen, run against a fake codec list that holds one
 * AVC video encoder offering High profile at level 3.1 and one AAC audio encoder. Each test builds
 * RecordSetupActivity and takes its RecordSetupViewFragment from the fragment manager. It then
 * checks the preferences written, the permission requested, the entries of the lists and the
 * answers of the change listeners. setUp has to register the codecs before any activity is built,
 * because the screen's encoder choices come from them.
 */
package com.solteno.activity;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.support.v7.preference.ListPreference;

import com.Qualavio.controlcenter.R;
import com.solteno.fragment.RecordSetupViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.PreferenceUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordSetupActivityTest {
    /**
     * Robolectric's application; its default shared preferences carry state between the screen
     * under test and the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs every AsyncTask on the calling thread, so work the screen starts in the background
        // has finished when setup() returns and its results can be asserted at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The only profile-level pair the video encoder reports; it becomes the
        // AVCProfileHigh-AVCLevel31 entry checked at the end of the first test.
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel31;
        // Both codecs are registered as encoders, and their names are what the screen stores as
        // the default video and audio encoder.
        ShadowMediaCodecList.addCodec(encoder("test.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecCapabilitiesBuilder
                .newBuilder().setProfileLevels(new CodecProfileLevel[]{high})
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})));
        ShadowMediaCodecList.addCodec(encoder("test.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC,
                CodecCapabilitiesBuilder.newBuilder()));
    }

    /**
     * Builds an encoder MediaCodecInfo whose capabilities carry a MediaFormat holding only the
     * MIME type, so callers pass just extra capabilities such as profile levels. The encoder flag
     * is set on both the capabilities and the info.
     */
    private static MediaCodecInfo encoder(String name, String mime, CodecCapabilitiesBuilder capabilities) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities.setMediaFormat(format).setIsEncoder(true).build()).build();
    }

    /**
     * Looks up the preference fragment hosted under R.id.record_setup_fragment; the cast fails if
     * a different fragment sits there.
     */
    private static RecordSetupViewFragment fragment(RecordSetupActivity activity) {
        return (RecordSetupViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.record_setup_fragment);
    }

    @Test
    public void setupTakesTheDeviceEncodersAsksForStorageAndSwitchesToAdvanced() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = null;
        RecordSetupActivity activity = Robolectric.buildActivity(RecordSetupActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(app);
        // With no stored choice, the only encoder of each type is stored: the AVC one for video
        // and the AAC one for audio.
        assertEquals("test.avc.encoder", prefs.getString("preference_video_encode", null));
        assertEquals("test.aac.encoder", prefs.getString("preference_audio_encoder", null));
        RecordSetupViewFragment fragment = fragment(activity);
        // The frame rate entry is absent in simple mode and appears only once advanced mode is
        // switched on by the menu item below.
        assertNull(fragment.findPreference("preference_frame_rate"));

        // The menu action stores advance_mode and rebuilds the fragment's preferences, so the same
        // fragment reference now finds the frame rate entry.
        shadowOf(activity).clickMenuItem(R.id.action_record_mode);
        assertTrue(prefs.getBoolean("advance_mode", false));
        assertTrue(fragment.findPreference("preference_frame_rate").isEnabled());
        // Profile entries are named profile-level, taken from the pair added in setUp, after a
        // leading Default entry.
        assertArrayEquals(new CharSequence[]{"Default", "AVCProfileHigh-AVCLevel31"},
                ((ListPreference) fragment.findPreference("preference_avc_profile")).getEntries());
    }

    /** The chosen audio bitrate and sample rate stay when the lists are rebuilt; an encoder without 44100 Hz still opens the screen. */
    @Test
    public void audioChoicesSurviveRebuildsAndNeedNo44100() {
        // A second AAC encoder whose format lists 48000 as its only sample rate range. The first
        // half of the test still uses the default encoder from setUp.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setString("sample-rate-ranges", "48000");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.48k").setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).build()).build());
        SharedPreferences prefs = PreferenceUtils.getDefaultSharedPreferences(app);
        // Audio recording and advanced mode are switched on before building, so both audio lists
        // exist in the fragment.
        prefs.edit().putBoolean("record_with_audio", true).putBoolean("advance_mode", true).commit();
        ActivityController<RecordSetupActivity> controller = Robolectric.buildActivity(RecordSetupActivity.class).setup();
        RecordSetupViewFragment fragment = fragment(controller.get());
        ListPreference bitrate = (ListPreference) fragment.findPreference("preference_audio_bitrate");
        ListPreference sampleRate = (ListPreference) fragment.findPreference("preference_audio_sample_rate");
        // Picks the first bitrate offered and 48000 Hz. Pause and resume then make the screen
        // rebuild its lists, and the chosen values must remain.
        bitrate.setValue(bitrate.getEntryValues()[0].toString());
        sampleRate.setValue("48000");
        controller.pause().resume();
        assertEquals(bitrate.getEntryValues()[0], bitrate.getValue());
        assertEquals("48000", sampleRate.getValue());

        // Switching to the 48 kHz-only encoder while 44100 is still stored must not stop the
        // screen from opening. The sample rate list then holds only that encoder's 48000 entry.
        prefs.edit().putString("preference_audio_encoder", "test.aac.48k").putString("preference_audio_sample_rate", "44100").commit();
        fragment = fragment(Robolectric.buildActivity(RecordSetupActivity.class).setup().get());
        assertArrayEquals(new CharSequence[]{"48000"},
                ((ListPreference) fragment.findPreference("preference_audio_sample_rate")).getEntries());
    }

    @Test
    public void videoBitrateMustLieInTheEncodersRange() {
        RecordSetupViewFragment fragment = fragment(Robolectric.buildActivity(RecordSetupActivity.class).setup().get());
        // callChangeListener returns the listener's verdict, and 4000 lies in the encoder's range.
        // The entered number is multiplied by 1000, as the toast shows: 80000 becomes 80000000,
        // which is outside the test encoder's range, so it is rejected with the codec's name.
        assertTrue(fragment.videoBitratePref.callChangeListener("4000"));
        assertFalse(fragment.videoBitratePref.callChangeListener("80000"));
        assertEquals("codec 'test.avc.encoder' unsupported bitrate 80000000", ShadowToast.getTextOfLatestToast());
    }
}
