/*
 * The panel inflates its layout into itself, listens to its own slider and switch, and reads and
 * writes the system settings through BrightnessController. Each attach loads the current
 * brightness and automatic mode into the views. Each write is guarded by canWriteSettings, and
 * when that fails requestPermission tells the listener and starts RequestPermissionActivity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.customui.VerticalSeekBar;

/**
 * Expanded brightness panel: a large slider for the screen brightness (0 to 255) and an automatic
 * brightness switch. Both need the write-settings permission; without it the panels close and the
 * permission screen opens.
 */
public final class BrightnessExpandedLayout extends FadeLayout implements View.OnClickListener, VerticalSeekBar.OnSeekBarChangeListener {
	private BrightnessController brightnessController;
	private VerticalSeekBar brightnessSeekBar;
	private View autoButton;
	private PermissionListener permissionListener;

	public BrightnessExpandedLayout(Context context) {
		super(context);
		setId(R.id.layout_brightness_expanded);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater.from(context).inflate(R.layout.brightness_expanded_layout, this, true);
		brightnessController = new BrightnessController(context);
		brightnessSeekBar = findViewById(R.id.seekbar_brightness_expanded);
		autoButton = findViewById(R.id.auto_brightness_expanded);
		brightnessSeekBar.setOnSeekBarChangeListener(this);
		autoButton.setOnClickListener(this);
	}

	public void setOnStartPermissionBrightnessListener(PermissionListener listener) {
		permissionListener = listener;
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install, so only M and later
		// ask Settings.System.canWrite.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(getContext());
	}

	private void requestPermission() {
		// The listener is told before the activity starts; a null listener only skips that step.
		if (permissionListener != null)
			permissionListener.onPermissionRequired();
		Intent intent = new Intent(getContext(), RequestPermissionActivity.class);
		// The view's context need not be an Activity, and starting an activity from any other
		// context needs this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("EXTRA_SETTINGS_PERMISSION");
		getContext().startActivity(intent);
	}

	/**
	 * The switch is shown at full strength while automatic brightness is on.
	 */
	private void showAutoBrightness(boolean on) {
		autoButton.setAlpha(on ? 1f : 0.3f);
	}

	@Override
	public void onClick(View view) {
		if (canWriteSettings()) {
			// The new state comes from the stored setting rather than the view, so the switch
			// follows changes made outside the panel.
			boolean on = !brightnessController.isAutoBrightness();
			brightnessController.setAutoBrightness(on);
			showAutoBrightness(on);
		} else {
			requestPermission();
		}
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		// Dragging sets the brightness by hand, so automatic brightness goes off.
		if (canWriteSettings()) {
			brightnessController.setAutoBrightness(false);
			showAutoBrightness(false);
		} else {
			requestPermission();
		}
	}

	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
		// Only changes flagged as made by the user write the brightness. Without permission a drag
		// moves the slider but writes nothing, because the request was already made when the touch
		// started.
		if (fromUser && canWriteSettings())
			brightnessController.setBrightness(progress);
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {}

	@Override
	public void onTrackingEnded() {}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reloaded on every attach, since the settings can change while the panel is off screen.
		brightnessSeekBar.setProgress(brightnessController.getBrightness());
		showAutoBrightness(brightnessController.isAutoBrightness());
	}

	public interface PermissionListener {
		void onPermissionRequired();
	}
}
