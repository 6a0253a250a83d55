/*
 * Shows three vertical seek bars for the music, system and ring streams, each paired with an icon.
 * The bars use a 0 to 255 scale. onAttachedToWindow scales each stream's current volume up onto
 * that scale, and onProgressChanged scales a user's bar position back down to stream steps and
 * sets the volume. The ring and system icons show vibrate while the ringer is in vibrate mode.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.Qualavio.controlcenter.R;
import com.solteno.customui.ImageViewClickAnimation;
import com.solteno.customui.VerticalSeekBar;

public final class SoundModeExpandedView extends FadeLayout implements VerticalSeekBar.OnSeekBarChangeListener {
	private VerticalSeekBar musicSeekBar;
	private VerticalSeekBar systemSeekBar;
	private VerticalSeekBar ringtoneSeekBar;
	private ImageViewClickAnimation musicIcon;
	private ImageViewClickAnimation systemIcon;
	private ImageViewClickAnimation ringtoneIcon;
	private String tag = "SoundModeLayoutExpanded";
	private SoundModeController audioHelper;
	/**
	 * These maxima are replaced in the constructor by the real stream values; they convert between
	 * stream steps and the bar scale in seekBarMax.
	 */
	private int maxMusicVolume = 10;
	private int maxSystemVolume = 10;
	private int maxRingVolume = 10;
	private int seekBarMax = 255;

	public SoundModeExpandedView(Context context) {
		super(context);
		setId(R.id.layout_sound_mode_expanded);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater.from(context).inflate(R.layout.sound_expanded_layout, this, true);

		// audio manager
		audioHelper = new SoundModeController(context);
		maxMusicVolume = audioHelper.getMaxVolume(AudioManager.STREAM_MUSIC);
		maxSystemVolume = audioHelper.getMaxVolume(AudioManager.STREAM_SYSTEM);
		maxRingVolume = audioHelper.getMaxVolume(AudioManager.STREAM_RING);

		// views
		systemIcon = findViewById(R.id.icon_audio_system_expanded);
		musicIcon = findViewById(R.id.icon_audio_music_expanded);
		ringtoneIcon = findViewById(R.id.icon_audio_ringtone_expanded);
		systemSeekBar = findViewById(R.id.seekbar_audio_system_expanded);
		musicSeekBar = findViewById(R.id.seekbar_audio_music_expanded);
		ringtoneSeekBar = findViewById(R.id.seekbar_audio_ringtone_expanded);

		// listeners
		systemSeekBar.setOnSeekBarChangeListener(this);
		musicSeekBar.setOnSeekBarChangeListener(this);
		ringtoneSeekBar.setOnSeekBarChangeListener(this);
	}

	private void setIconForVolume(ImageViewClickAnimation iconView, int volume) {
		if (audioHelper == null) return;

		// Thresholds are on the 0 to 255 bar scale: below 20 shows mute, below 60, 130 and 180
		// show the three level icons, and anything higher shows full volume.
		if (volume < 20) {
			iconView.setImageResource(R.drawable.ic_volume_mute);
		} else if (volume < 60) {
			iconView.setImageResource(R.drawable.ic_volume_0);
		} else if (volume < 130) {
			iconView.setImageResource(R.drawable.ic_volume_1);
		} else if (volume < 180) {
			iconView.setImageResource(R.drawable.ic_volume_2);
		} else {
			iconView.setImageResource(R.drawable.ic_volume);
		}
	}

	private void setIconForVolumeAndRinger(ImageViewClickAnimation iconView, VerticalSeekBar seekbar, int volume) {
		if (audioHelper == null) return;

		// ringer
		if (audioHelper.audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			iconView.setImageResource(R.drawable.ic_vibrate);
			seekbar.setProgress(0);
		} else {
			if (volume < 60) {
				iconView.setImageResource(R.drawable.ic_volume_0);
			} else if (volume < 130) {
				iconView.setImageResource(R.drawable.ic_volume_1);
			} else if (volume < 180) {
				iconView.setImageResource(R.drawable.ic_volume_2);
			} else {
				iconView.setImageResource(R.drawable.ic_volume);
			}
		}
	}

	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == null) return;

		int vol;

		switch (seekBar.getId()) {
			case R.id.seekbar_audio_music_expanded:
				// Only changes reported as coming from the user set a volume or an icon.
				if (audioHelper != null && fromUser) {
					// icon
					setIconForVolume(musicIcon, progress);
					// volume
					vol = progress * maxMusicVolume / seekBarMax;
					audioHelper.setVolume(vol);
				}
				break;
			case R.id.seekbar_audio_ringtone_expanded:
				if (audioHelper != null && fromUser) {
					// icon
					setIconForVolumeAndRinger(ringtoneIcon, ringtoneSeekBar, progress);
					// volume
					vol = progress * maxRingVolume / seekBarMax;
					try {
						// FLAG_ALLOW_RINGER_MODES lets the volume change also move the ringer
						// mode, for example into silent or vibrate at zero.
						audioHelper.audioManager.setStreamVolume(AudioManager.STREAM_RING, vol, AudioManager.FLAG_ALLOW_RINGER_MODES);
					} catch (Throwable error) {
						// volume change refused by the system
					}
				}
				break;
			case R.id.seekbar_audio_system_expanded:
				if (audioHelper != null && fromUser) {
					// icon
					setIconForVolumeAndRinger(systemIcon, systemSeekBar, progress);
					// volume
					vol = progress * maxSystemVolume / seekBarMax;
					try {
						audioHelper.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, vol, AudioManager.FLAG_ALLOW_RINGER_MODES);
					} catch (Throwable error) {
						// volume change refused by the system
					}
				}
				break;
		}
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {}

	@Override
	public void onTrackingEnded() {}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		try {
			int vol;

			// system
			vol = (int) ((float) audioHelper.getVolume(AudioManager.STREAM_SYSTEM) * (seekBarMax / maxSystemVolume));
			setIconForVolumeAndRinger(systemIcon, systemSeekBar, vol);
			systemSeekBar.setProgress(vol);

			// music
			vol = (int) ((float) audioHelper.getVolume(AudioManager.STREAM_MUSIC) * (seekBarMax / maxMusicVolume));
			setIconForVolume(musicIcon, vol);
			musicSeekBar.setProgress(vol);

			// ringtone
			vol = (int) ((float) audioHelper.getVolume(AudioManager.STREAM_RING) * (seekBarMax / maxRingVolume));
			setIconForVolumeAndRinger(ringtoneIcon, ringtoneSeekBar, vol);
			ringtoneSeekBar.setProgress(vol);

		} catch (Throwable error) {
			// ignored
		}
	}
}
