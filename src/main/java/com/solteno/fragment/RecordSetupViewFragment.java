/*
 * Builds a recording-settings screen from a preference XML and keeps its choices within what the
 * device's AVC video and AAC audio encoders can do. On attach it registers for shared-preference
 * changes. Once the view exists it looks up each preference, disables them, becomes the change
 * listener for the video ones and the audio encoder, and asks CodecUtils for encoders of both
 * types. Before a new resolution, orientation, frame rate or video bitrate is stored,
 * onPreferenceChange checks it against the selected encoder and shows a toast on rejection. Stored
 * changes to encoder, audio-switch and advanced-mode keys refill dependent lists, and the options
 * menu toggles advanced mode, which shows or hides the finer settings.
 */
package com.solteno.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Range;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import java.util.Arrays;
import java.util.Locale;

import unnamed.AudioEncodersCallback;
import unnamed.CodecUtils;
import unnamed.VideoEncodersCallback;

/**
 * The capability classes used throughout (VideoCapabilities, AudioCapabilities, Range) exist from
 * API 21, hence the Lollipop target.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordSetupViewFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceChangeListener{

	/**
	 * Set in onAttach, with onCreate falling back to getContext() when it is still null.
	 */
	private Context context;

	/**
	 * Default shared preferences of the attached context; every read and write of "advance_mode"
	 * and "record_setup_success" goes through it.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Mirrors the stored "advance_mode" flag: read in onAttach and again whenever that key
	 * changes; it decides whether the AVC profile, audio bitrate, sample rate and AAC profile
	 * lists are enabled after being refilled.
	 */
	public boolean advancedMode = false;

	public ListPreference audioEncoderPref;
	private ListPreference audioBitratePref;
	private ListPreference audioSampleRatePref;
	public ListPreference audioChannelPref;
	private ListPreference aacProfilePref;
	public ListPreference videoEncoderPref;
	public ListPreference videoBitratePref;
	public ListPreference iFramePref;
	public ListPreference frameRatePref;
	public ListPreference orientationPref;
	public ListPreference resolutionPref;
	private ListPreference avcProfilePref;
	private SwitchPreferenceCompat recordWithAudioPref;
	private PreferenceScreen preferenceScreen;
	private PreferenceCategory audioCategory;
	private PreferenceCategory videoCategory;

	/**
	 * AVC encoders, filled lazily by findVideoCodec when still null and searched by exact codec
	 * name.
	 */
	public MediaCodecInfo[] videoCodecs;
	/**
	 * AAC encoders, filled lazily by updateAudioSettings in the same way as videoCodecs.
	 */
	public MediaCodecInfo[] audioCodecs;

	/**
	 * The value "2" means landscape; with no orientation preference yet the answer is portrait.
	 */
	private boolean isLandscapeOrientation() {
		return this.orientationPref != null &&
				"2".equals(this.orientationPref.getValue());
	}

	/**
	 * Returns the stored codec name, or null before onViewCreated has looked the preference up.
	 */
	private String getSelectedVideoEncoder() {
		return this.videoEncoderPref == null ? null : this.videoEncoderPref.getValue();
	}

	/**
	 * Splits a value such as "1280x720" into {1280, 720} in stored order; which part is width
	 * depends on orientation and is decided by the callers. A value without exactly one "x"
	 * throws, and a non-numeric part throws NumberFormatException.
	 */
	private int[] getResolutionDimensions() {
		if(this.resolutionPref == null) {
			throw new IllegalStateException();
		}else {
			String[] parts = this.resolutionPref.getValue().split("x");
			if (parts.length != 2) {throw new IllegalArgumentException();}
			int[] dimensions = new int[2];
			dimensions[0] = Integer.parseInt(parts[0]);
			dimensions[1] = Integer.parseInt(parts[1]);
			return dimensions;
		}
	}

	/**
	 * Linear search by exact codec name; returns null for a null name or a name no listed AVC
	 * encoder has, which makes every validator reject the change.
	 */
	private MediaCodecInfo findVideoCodec(String codecName) {
		if (codecName == null) {
			return null;
		} else {
			if (this.videoCodecs == null) {
				this.videoCodecs = CodecUtils.findEncodersByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			}
			MediaCodecInfo found = null;
			MediaCodecInfo[] codecs = this.videoCodecs;
			int count = codecs.length;
			for(int index = 0; index < count; ++index) {
				MediaCodecInfo codec = codecs[index];
				if (codec.getName().equals(codecName)) {
					found = codec;
					break;
				}
			}
			if (found == null) {
				return null;
			} else {
				return found;
			}
		}
	}

	/**
	 * apply() writes asynchronously but still notifies registered listeners, so writing
	 * "advance_mode" here also reaches onSharedPreferenceChanged; any error while writing is
	 * swallowed.
	 */
	private void saveBooleanPref(String prefKey, boolean value) {
		try {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(prefKey, value);
			editor.apply();
		} catch (Throwable throwable) {
		}

	}
	/**
	 * Set in onActivityCreated; showToast and validateOrientation use it, so both need that step
	 * to have run.
	 */
	private Activity hostActivity;
	/**
	 * The message is passed through String.format only when arguments are given, so a message
	 * without arguments is shown as written, even if it contains '%'.
	 */
	private void showToast(String message, Object... args) {
		if (args.length != 0) {
			message = String.format(Locale.US, message, args);
		}
		Toast toast = Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT);
		// Toasts must be shown from the main thread; calls from other threads are posted there
		// through the activity.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			hostActivity.runOnUiThread(toast::show);
		} else {
			toast.show();
		}

	}

	/**
	 * Builds a multi-line text per codec: name, supported types, then video limits (sizes, frame
	 * rates, bitrate, color formats, plus profile levels when the type is AVC) and audio limits.
	 * Each codec must support mimeType, since getCapabilitiesForType rejects a type the codec does
	 * not list.
	 */
	public static void logCodecInfos(MediaCodecInfo[] codecInfos, String mimeType) {
		for(MediaCodecInfo codecInfo : codecInfos) {
			StringBuilder
					builder = new StringBuilder(512);
			MediaCodecInfo.CodecCapabilities capabilities = codecInfo
					.getCapabilitiesForType(mimeType);
			builder.append("Encoder '").append(codecInfo.getName()).append('\'');
			builder.append("\n  supported : ").append(Arrays.toString(codecInfo.getSupportedTypes()));
			MediaCodecInfo.VideoCapabilities videoCapabilities;
			if ((videoCapabilities = capabilities.getVideoCapabilities()) != null) {
				builder.append("\n  Video capabilities:\n  Widths: ").append(videoCapabilities.getSupportedWidths());
				builder.append("\n  Heights: ").append(videoCapabilities.getSupportedHeights());
				builder.append("\n  Frame Rates: ").append(videoCapabilities.getSupportedFrameRates());
				builder.append("\n  Bitrate: ").append(videoCapabilities.getBitrateRange());
				if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {
					MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities
							.profileLevels;
					builder.append("\n  Profile-levels: ");
					int levelCount = profileLevels.length;
					for(int index = 0; index < levelCount; ++index) {
						MediaCodecInfo.CodecProfileLevel profileLevel = profileLevels[index];
						builder.append("\n  ").append(CodecUtils.describeProfileLevel(profileLevel));
					}
				}
				builder.append("\n  Color-formats: ");
				int formatCount = capabilities.colorFormats.length;
				for(int index = 0; index < formatCount; ++index) {
					int colorFormat = capabilities.colorFormats[index];
					builder.append("\n  ").append(CodecUtils.describeColorFormat(colorFormat));
				}
			}
			MediaCodecInfo.AudioCapabilities audioCapabilities;
			if ((audioCapabilities = capabilities.getAudioCapabilities()) != null) {
				builder.append("\n Audio capabilities:\n Sample Rates: ").append(Arrays.toString(audioCapabilities.getSupportedSampleRates()));
				builder.append("\n Bit Rates: ").append(audioCapabilities.getBitrateRange());
				builder.append("\n Max channels: ").append(audioCapabilities.getMaxInputChannelCount());
			}

			new StringBuilder("logCodecInfos: ").append(builder.toString());
		}
	}

	/**
	 * Returns names in the same order as the input, so index i of the result matches
	 * codecInfos[i]; an empty input gives an empty array.
	 */
	public static CharSequence[] getCodecNames(MediaCodecInfo[] codecInfos) {
		CharSequence[] names = new CharSequence[codecInfos.length];
		for(int index = 0; index < codecInfos.length; ++index) {
			names[index] = codecInfos[index].getName();
		}
		return names;
	}

	/**
	 * Refills the AVC profile list for the named encoder; entries and stored values are the same
	 * description strings.
	 */
	private void updateAvcProfiles(final String videoEncoder) {
		MediaCodecInfo codecInfo = findVideoCodec(videoEncoder);
		String avcMime = MediaFormat.MIMETYPE_VIDEO_AVC;
		MediaCodecInfo.CodecProfileLevel[] profileLevels;
		if (codecInfo == null
				|| (profileLevels = codecInfo.getCapabilitiesForType(avcMime).profileLevels) == null
				|| profileLevels.length == 0) {
			// No matching encoder, or one that reports no profile levels: the list is just
			// disabled and keeps its old entries.
			this.avcProfilePref.setEnabled(false);
			return;
		}
		// One slot more than the encoder's profile levels, so three levels give four entries with
		// "Default" first.
		CharSequence[] avcProfiles = new CharSequence[profileLevels.length + 1];
		avcProfiles[0]  = "Default"; // default value
		int i = 0;
		for(int profileLen = profileLevels.length; i < profileLen; ++i) {
			avcProfiles[i + 1] = CodecUtils
					.describeProfileLevel(profileLevels[i]);
		}

		this.avcProfilePref.setEntries(avcProfiles);
		this.avcProfilePref.setEntryValues(avcProfiles);
		this.avcProfilePref.setEnabled(this.advancedMode);
	}

	/**
	 * Needs every preference field from onViewCreated. Toggles the finer video settings, the audio
	 * switch and all audio settings together; the encoder and resolution lists stay in place in
	 * both modes.
	 */
	private void updateSettingsVisibility(boolean show) {
		this.frameRatePref.setEnabled(show);
		this.videoBitratePref.setEnabled(show);
		this.iFramePref.setEnabled(show);
		this.orientationPref.setEnabled(show);
		this.avcProfilePref.setEnabled(show);
		this.recordWithAudioPref.setEnabled(show);
		this.audioEncoderPref.setEnabled(show);
		this.audioBitratePref.setEnabled(show);
		this.audioSampleRatePref.setEnabled(show);
		this.audioChannelPref.setEnabled(show);
		this.aacProfilePref.setEnabled(show);
		if (show) {
			this.videoCategory.addPreference(this.frameRatePref);
			this.videoCategory.addPreference(this.videoBitratePref);
			this.videoCategory.addPreference(this.iFramePref);
			this.videoCategory.addPreference(this.orientationPref);
			this.videoCategory.addPreference(this.avcProfilePref);
			this.videoCategory.addPreference(this.recordWithAudioPref);
			// The audio category and its settings follow recordWithAudioPref only while show is
			// true; when false, audioCategory is always removed.
			if (this.recordWithAudioPref.isChecked()) {
				this.preferenceScreen.addPreference(this.audioCategory);
				this.updateAudioSettings(this.audioEncoderPref.getValue());
			} else {
				this.preferenceScreen.removePreference(this.audioCategory);
			}
		}else{
			this.videoCategory.removePreference(this.frameRatePref);
			this.videoCategory.removePreference(this.videoBitratePref);
			this.videoCategory.removePreference(this.iFramePref);
			this.videoCategory.removePreference(this.orientationPref);
			this.videoCategory.removePreference(this.avcProfilePref);
			this.videoCategory.removePreference(this.recordWithAudioPref);
			this.preferenceScreen.removePreference(this.audioCategory);
		}
	}

	/**
	 * Refills audio bitrate, sample rate and AAC profile lists from the named AAC encoder's
	 * capabilities; an unknown or null name only disables the AAC profile list.
	 */
	private void updateAudioSettings(String audioEncoder) {
		MediaCodecInfo codecInfo = null;
		if (audioEncoder != null) {
			if (this.audioCodecs == null) {
				this.audioCodecs = CodecUtils
						.findEncodersByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			}
			MediaCodecInfo[] codecs = this.audioCodecs;
			int count = codecs.length;
			for(int index = 0; index < count; ++index) {
				MediaCodecInfo codec = codecs[index];
				if (codec.getName().equals(audioEncoder)) {
					codecInfo = codec;
					break;
				}
			}
		}
		if (codecInfo == null) {
			this.aacProfilePref.setEnabled(false);
		}else {
			MediaCodecInfo.CodecCapabilities capabilities = codecInfo
					.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);
			Range<Integer> bitrateRange = capabilities
					.getAudioCapabilities().getBitrateRange();
			// Capabilities report bits per second; the list is in kbps with a step of at least 80.
			// A range of 8000..320000 gives step 80 and max 320, hence four entries: 80, 160, 240,
			// 320.
			int step = Math.max(bitrateRange.getLower() / 1000, 80);
			int maxBitrate = bitrateRange.getUpper() / 1000;
			// The array has exactly as many slots as multiples of step up to maxBitrate, so the
			// loop fills it completely.
			CharSequence[] bitrates = new CharSequence[maxBitrate / step];
			int count = 0;
			for(int bitrate = step; bitrate <= maxBitrate; bitrate += step) {
				bitrates[count] = String.valueOf(bitrate);
				++count;
			}
			this.audioBitratePref.setEntries(bitrates);
			this.audioBitratePref.setEntryValues(bitrates);
			// Unless the chosen bitrate is still offered, picks the entry a third of the way up; in
			// the 80..320 example this is index 1, "160".
			if (this.audioBitratePref.findIndexOfValue(this.audioBitratePref.getValue()) < 0) {
				this.audioBitratePref.setValueIndex(bitrates.length / 3);
			}
			this.audioBitratePref.setEnabled(this.advancedMode);
			int[] sampleRates = capabilities.getAudioCapabilities()
					.getSupportedSampleRates();
			CharSequence[] sampleRateEntries = new CharSequence[sampleRates.length];
			// index of 44100 Hz, if the codec supports it
			int defaultIndex = -1;
			for(int index = 0; index < sampleRates.length; ++index) {
				int sampleRate = sampleRates[index];
				if (sampleRate == 44100) {
					defaultIndex = index;
				}
				sampleRateEntries[index] = String.valueOf(sampleRate);
			}
			this.audioSampleRatePref.setEntries(sampleRateEntries);
			this.audioSampleRatePref.setEntryValues(sampleRateEntries);
			// Stays -1 when the codec lists no 44100 Hz rate; then, as when the chosen rate is still
			// offered, the value is left as it is.
			if (defaultIndex >= 0 && this.audioSampleRatePref.findIndexOfValue(this.audioSampleRatePref.getValue()) < 0) {
				this.audioSampleRatePref.setValueIndex(defaultIndex);
			}
			this.audioSampleRatePref.setEnabled(this.advancedMode);
			String[] aacProfiles = CodecUtils.getAacProfiles();
			this.aacProfilePref.setEntries(aacProfiles);
			this.aacProfilePref.setEntryValues(aacProfiles);
			this.aacProfilePref.setEnabled(this.advancedMode);
		}

	}

	/**
	 * Looks at the frame rate together with the stored resolution and orientation. A rate outside
	 * the encoder's range is rejected; a rate that is in range but unsupported at the current size
	 * only shows a toast and is still accepted.
	 */
	private boolean validateFrameRate(String value) {
		String videoEncoder = this.getSelectedVideoEncoder();
		MediaCodecInfo codecInfo = this.findVideoCodec(videoEncoder);
		if (codecInfo == null) {
			return false;
		}else {
			MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo
					.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
					.getVideoCapabilities();
			int[] dimensions = this.getResolutionDimensions();
			int fps = Integer.parseInt(value);
			// Landscape gives reverse = 1, so width = dimensions[0]; portrait swaps them, turning
			// "1280x720" into width 720 and height 1280.
			int reverse = this.isLandscapeOrientation() ? 1 : 0;
			// the orientation decides which dimension is the width
			int width = dimensions[reverse ^ 1];
			int height = dimensions[reverse];
			if (!videoCapabilities.getSupportedFrameRates().contains(fps)) {
				this.showToast("codec '%s' unsupported framerate %d", videoEncoder, fps);
				return false;
			}else{
				if (!videoCapabilities.areSizeAndRateSupported(width, height, fps)) {
					this.showToast("codec '%s' unsupported size %dx%d\nwith framerate %d", videoEncoder, width, height, fps);
				}
			}
		}
		return true;
	}

	/**
	 * The entry is in kbps, so "4000" is checked as 4,000,000 bits per second against the
	 * encoder's bitrate range.
	 */
	private boolean validateBitrate(String value) {
		String videoEncoder = this.getSelectedVideoEncoder();
		MediaCodecInfo codecInfo = this.findVideoCodec(videoEncoder);
		if (codecInfo == null) {
			return false;
		}else{
			MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo
					.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
					.getVideoCapabilities();
			int bitRate = Integer.parseInt(value) * 1000;
			if (!videoCapabilities.getBitrateRange().contains(bitRate)) {
				this.showToast("codec '%s' unsupported bitrate %d", videoEncoder, bitRate);
				return false;
			}else {
				return true;
			}
		}
	}
	/**
	 * Checks the stored resolution under the proposed orientation, then asks the host activity to
	 * rotate when the screen's current orientation disagrees with the new choice; no rotation is
	 * requested when they already match.
	 */
	private boolean validateOrientation(String value) {
		String videoEncoder = this.getSelectedVideoEncoder();
		MediaCodecInfo codecInfo = this.findVideoCodec(videoEncoder);
		if (codecInfo == null) {
			return false;
		}else{
			MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo
					.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
					.getVideoCapabilities();
			int[] dimensions = this.getResolutionDimensions();
			boolean isLandscape = value.equals("2");
			// Same width and height choice as validateFrameRate, but driven by the new value
			// rather than the stored one.
			int width = dimensions[isLandscape ? 0 : 1];
			int height = dimensions[isLandscape ? 1 : 0];
			if (!videoCapabilities.isSizeSupported(width, height)) {
				this.showToast("codec '%s' unsupported size %dx%d (%s)", videoEncoder, width, height, value);
				return false;
			}else {
				int oldOrientation = this.getResources().getConfiguration().orientation;
				if(isLandscape && oldOrientation == Configuration.ORIENTATION_PORTRAIT){
					this.hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else if(!isLandscape && oldOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					this.hostActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}

			return true;
		}
	}

	/**
	 * Registered in onAttach and removed in onDetach. Reacts only to the four keys named below;
	 * every other key ends in the default branch and returns early.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (key != null && preferences != null) {
			try {
				// Each case label is paired with an equals check; when the hash matches but the
				// text does not, control falls into the following cases and finally the default,
				// which clears key.
				switch(key.hashCode()) {
					case -1526772928:
						if (key.equals("advance_mode")) {
							key = "advance_mode";
							break;
						}
					case -1488896053:
						if (key.equals("record_with_audio")) {
							key = "record_with_audio";
							break;
						}
					case -943848113:
						if (key.equals("preference_audio_encoder")) {
							key = "preference_audio_encoder";
							break;
						}
					case 1408753470:
						if (key.equals("preference_video_encode")) {
							key = "preference_video_encode";
							break;
						}
					default:
						key = null;
				}
				if (key == null) {
					return;
				}

				switch(key) {
					case "preference_video_encode":
						this.updateAvcProfiles(this.videoEncoderPref.getValue());
						break;
					case "advance_mode":
						// Re-reads the stored flag rather than trusting the toggle in
						// onOptionsItemSelected, keeping the field in step with whoever wrote the
						// preference.
						this.advancedMode = this.getBooleanPref("advance_mode");
						break;
					case "preference_audio_encoder":
						this.updateAudioSettings(this.audioEncoderPref.getValue());
						break;
					case "record_with_audio":
						// Adding or removing the audio category follows the switch; when it is
						// turned on the audio lists are refilled for the current encoder.
						if (this.recordWithAudioPref.isChecked()) {
							this.preferenceScreen.addPreference(this.audioCategory);
							this.updateAudioSettings(this.audioEncoderPref.getValue());
						} else {
							this.preferenceScreen.removePreference(this.audioCategory);
						}
					default:
						;
				}
			} catch (Throwable throwable) {
			}

		}
	}
	/**
	 * A missing key or any read error both give false.
	 */
	private boolean getBooleanPref(String key) {
		try {
			return sharedPreferences.getBoolean(key, false);
		} catch (Throwable throwable) {
			return false;
		}
	}

	/**
	 * Returning false vetoes the change before it is stored; keys other than resolution,
	 * orientation, video bitrate and frame rate (such as the encoder lists) leave index at -1 and
	 * are always accepted.
	 */
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference != null) {
			String key = preference.getKey();
			byte index = -1;
			switch(key.hashCode()) {
				case -688349076:
					if (key.equals("preference_orientation")) {
						index = 3;
					}
					break;
				case 225315472:
					if (key.equals("preference_resolution")) {
						index = 0;
					}
					break;
				case -2068185275:
					if (key.equals("preference_video_bitrate")) {
						index = 2;
					}
					break;
				case 1554762326:
					if (key.equals("preference_frame_rate")) {
						index = 4;
					}
			}
			// Resolution is checked inline; the other three cases hand over to their validators.
			switch(index) {
				case 0:
					String resolution = String.valueOf(newValue);
					String encoderName = this.getSelectedVideoEncoder();
					MediaCodecInfo encoderInfo = this.findVideoCodec(encoderName);
					if (encoderInfo == null) {
						return false;
					}else{
						MediaCodecInfo.VideoCapabilities videoCap = encoderInfo
								.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
								.getVideoCapabilities();
						String[] split = resolution.split("x");
						if (split.length != 2) {
							throw new IllegalArgumentException();
						}
						boolean isLandscape = this.isLandscapeOrientation();
						// Landscape takes the first part as width, portrait the second, matching
						// getResolutionDimensions' callers.
						int widthScreen = Integer.parseInt(split[isLandscape ? 0 : 1]);
						int heightScreen = Integer.parseInt(split[isLandscape ? 1 : 0]);
						ListPreference framePref = this.frameRatePref;
						if(framePref == null){
							throw new IllegalStateException();
						}

						// The stored frame rate must parse as an integer; it is widened to double
						// because areSizeAndRateSupported takes a double rate.
						double fps = Integer.parseInt(framePref.getValue());
						if (!videoCap.isSizeSupported(widthScreen, heightScreen)) {
							this.showToast("codec '%s' unsupported size %dx%d (%s)", encoderName, widthScreen, heightScreen, this.orientationPref.getValue());
							return false;
						}else {
							// Unlike validateFrameRate, a size and rate mismatch here rejects the
							// new resolution.
							if (!videoCap.areSizeAndRateSupported(widthScreen, heightScreen, fps)) {
								this.showToast("codec '%s' unsupported size %dx%d(%s)\nwith framerate %d", encoderName, widthScreen, heightScreen, this.orientationPref.getValue(), (int)fps);
								return false;
							}else {
								return true;
							}
						}
					}
				case 2:
					return this.validateBitrate(String.valueOf(newValue));
				case 3:
					return this.validateOrientation(String.valueOf(newValue));
				case 4:
					return this.validateFrameRate(String.valueOf(newValue));
			}
		}
		return true;
	}
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.record_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Runs before onCreate, so sharedPreferences and advancedMode are ready before any preference
	 * callback.
	 */
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		this.advancedMode = this.getBooleanPref("advance_mode");
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach so a detached fragment gets no more change
		// callbacks.
		this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// turn on the options menu and refresh it when the fragment is shown
		setHasOptionsMenu(true);
		if (this.context == null) {
			this.context = getContext();
		}
	}

	/**
	 * The preferences from record_settings exist by now, since onCreatePreferences ran during
	 * super.onCreate. Every key looked up here must exist in that XML, or the following setTitle
	 * call throws.
	 */
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		PreferenceManager preferenceManager = getPreferenceManager();
		if(preferenceManager != null){
			videoCategory = (PreferenceCategory) preferenceManager.findPreference("category_video_config");
			videoEncoderPref = (ListPreference) preferenceManager.findPreference("preference_video_encode");
			videoEncoderPref.setTitle(R.string.video_encoder);
			videoEncoderPref.setEnabled(false);
			frameRatePref = (ListPreference) preferenceManager.findPreference("preference_frame_rate");
			frameRatePref.setTitle(R.string.frame_rate);
			frameRatePref.setEnabled(false);
			videoBitratePref = (ListPreference) preferenceManager.findPreference("preference_video_bitrate");
			videoBitratePref.setTitle(R.string.bitrate);
			videoBitratePref.setEnabled(false);
			iFramePref = (ListPreference) preferenceManager.findPreference("preference_iframe");
			iFramePref.setTitle(R.string.iframe_interval);
			iFramePref.setEnabled(false);
			resolutionPref = (ListPreference) preferenceManager.findPreference("preference_resolution");
			resolutionPref.setTitle(R.string.resolution);
			resolutionPref.setEnabled(false);
			orientationPref = (ListPreference) preferenceManager.findPreference("preference_orientation");
			orientationPref.setTitle(R.string.orientation);
			orientationPref.setEnabled(false);
			avcProfilePref = (ListPreference) preferenceManager.findPreference("preference_avc_profile");
			avcProfilePref.setTitle(R.string.avc_profile);
			avcProfilePref.setEnabled(false);
			recordWithAudioPref = (SwitchPreferenceCompat) preferenceManager.findPreference("record_with_audio");
			preferenceScreen = (PreferenceScreen) preferenceManager.findPreference("record_preference_screen");
			audioCategory = (PreferenceCategory) preferenceManager.findPreference("category_audio_config");
			audioEncoderPref = (ListPreference) preferenceManager.findPreference("preference_audio_encoder");
			audioEncoderPref.setTitle(R.string.audio_encoder);
			audioEncoderPref.setEnabled(false);
			audioBitratePref = (ListPreference) preferenceManager.findPreference("preference_audio_bitrate");
			audioBitratePref.setTitle(R.string.bitrate);
			audioBitratePref.setEnabled(false);
			audioSampleRatePref = (ListPreference) preferenceManager.findPreference("preference_audio_sample_rate");
			audioSampleRatePref.setTitle(R.string.sample_rate);
			audioSampleRatePref.setEnabled(false);
			audioChannelPref = (ListPreference) preferenceManager.findPreference("preference_audio_channel");
			audioChannelPref.setTitle(R.string.channels);
			audioChannelPref.setEnabled(false);
			aacProfilePref = (ListPreference) preferenceManager.findPreference("preference_aac_profile");
			aacProfilePref.setTitle(R.string.aac_profile);
			aacProfilePref.setEnabled(false);
			// These six preferences get this fragment; onPreferenceChange checks resolution,
			// orientation, frame rate and video bitrate among them.
			this.videoEncoderPref.setOnPreferenceChangeListener(this);
			this.resolutionPref.setOnPreferenceChangeListener(this);
			this.frameRatePref.setOnPreferenceChangeListener(this);
			this.videoBitratePref.setOnPreferenceChangeListener(this);
			this.orientationPref.setOnPreferenceChangeListener(this);
			this.audioEncoderPref.setOnPreferenceChangeListener(this);
			// Both callbacks receive this fragment; the AVC request is made before the AAC one.
			CodecUtils.requestEncodersByType(
					MediaFormat.MIMETYPE_VIDEO_AVC,
					new VideoEncodersCallback(this));
			CodecUtils.requestEncodersByType(
					MediaFormat.MIMETYPE_AUDIO_AAC,
					new AudioEncodersCallback(this));
			// Fills the AVC profile list and, only when audio recording is on, the audio lists for
			// the stored encoders; for an encoder not yet found these lists are simply disabled.
			this.updateAvcProfiles(this.videoEncoderPref.getValue());
			if (this.recordWithAudioPref.isChecked()) {
				this.updateAudioSettings(this.audioEncoderPref.getValue());
			}

			// Reached only after videoEncoderPref was used above, so true is the value stored
			// whenever this line runs.
			this.saveBooleanPref("record_setup_success",
					this.videoEncoderPref != null);
		}
	}

	/**
	 * Every menu item toggles the mode. The title is set from the stored flag before flipping, so
	 * in advanced mode it reads "advance" and in basic mode "basic"; the new flag is then stored
	 * and applied to the screen at once.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			boolean advanced = this.getBooleanPref("advance_mode");
			if (advanced) {
				item.setTitle(R.string.advance);
			} else {
				item.setTitle(R.string.basic);
			}
			advanced = !advanced;
			this.saveBooleanPref("advance_mode", advanced);
			this.updateSettingsVisibility(advanced);
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public final void onCreatePreferences(Bundle bundle, String rootKey) {
		addPreferencesFromResource(R.xml.record_settings);
	}
	/**
	 * hostActivity is taken here, after the view exists, and nested scrolling of the preference
	 * list is turned off when a view with id recycler_view is found.
	 */
	@Override
	public final void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		this.hostActivity = this.getActivity();
		if (this.getView() != null) {
			RecyclerView recyclerView = this.getView()
					.findViewById(R.id.recycler_view);
			if (recyclerView != null) {
				recyclerView.setNestedScrollingEnabled(false);
			}
		}
	}
	@Override
	public final void onStart() {
		super.onStart();
	}

	/**
	 * Applies the current mode on every resume, so the hidden or shown settings match advancedMode
	 * after the fragment comes back.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		this.updateSettingsVisibility(this.advancedMode);
	}
}
