/*
 * Drives a blinking flashlight from an expanded panel. A toggle and a vertical seek bar start,
 * stop and pace the blinking, and an endlessly reversing alpha animation on the flash icon acts as
 * the clock. The animation listener lights the torch at start, flips it on each repeat and turns
 * it off at end. On Android M and later it uses the camera2-based controller, and before that the
 * older one. flashOn holds the user's choice, setFlashVisuals applies it, and hiding or detaching
 * the view forces it off.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.Qualavio.controlcenter.R;
import com.solteno.customui.ImageViewClickAnimation;
import com.solteno.customui.VerticalSeekBar;

public final class FlashExpandedView extends FadeLayout implements View.OnClickListener, VerticalSeekBar.OnSeekBarChangeListener {
	private VerticalSeekBar blinkSpeedSeekBar;
	private ImageViewClickAnimation flashToggleView;
	private ImageViewClickAnimation flashIcon;
	private FlashlightController legacyFlashApi;
	private Camera2FlashlightController flashApi;
	private boolean flashOn = false;
	private String tag = "FlashLayoutExpanded";
	private Animation blinkAnimation;
	/**
	 * The torch state the blink last set. It starts from the controller's enabled flag and flips
	 * on every repeat, so the light alternates with each fade.
	 */
	private boolean blinkState = false;
	/**
	 * True only while setFlashVisuals has started the blink; on M and later, onVisibilityChanged
	 * uses it to decide whether the torch must be switched off.
	 */
	private boolean blinking = false;
	/**
	 * Set while the view is hidden on pre-M devices, and passed as the second argument to the
	 * older controller's setFlashlight.
	 */
	private boolean wasHidden = false;

	public FlashExpandedView(Context context) {
		super(context);
		setId(R.id.layout_flash_expanded);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater.from(context).inflate(R.layout.flash_expanded_layout, this, true);

		// flash manager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flashApi = new Camera2FlashlightController(context);
			blinkState = flashApi.enabled;
		} else {
			legacyFlashApi = new FlashlightController();
			blinkState = legacyFlashApi.enabled;
		}

		flashIcon = findViewById(R.id.icon_flash_expanded);
		flashToggleView = findViewById(R.id.flash_on_off_expanded);
		blinkSpeedSeekBar = findViewById(R.id.seekbar_flash_expanded);

		// default
		setFlashVisuals(flashOn, false);

		// listeners
		flashToggleView.setOnClickListener(this);
		blinkSpeedSeekBar.setOnSeekBarChangeListener(this);

		// blink animation
		blinkAnimation = new AlphaAnimation(0, 1);
		// Each fade lasts 200 ms until the seek bar changes it; with REVERSE and INFINITE, every
		// repeat is one torch toggle until the animation is cancelled.
		blinkAnimation.setDuration(200);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (flashApi != null)
						flashApi.setFlashlight(false);
				} else {
					// queued behind any camera task still pending, so none can reopen it afterwards
					if (legacyFlashApi != null)
						legacyFlashApi.setFlashlight(false, true);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				blinkState = !blinkState;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (flashApi != null)
						flashApi.setFlashlight(blinkState);
				} else {
					if (legacyFlashApi != null)
						legacyFlashApi.setFlashlight(blinkState, wasHidden);
				}
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Blinking always starts lit, whatever blinkState held before, so the first repeat
				// turns the torch off.
				blinkState = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (flashApi != null)
						flashApi.setFlashlight(true);
				} else {
					if (legacyFlashApi != null)
						legacyFlashApi.setFlashlight(true, wasHidden);
				}
			}
		});
	}

	@Override
	protected void onVisibilityChanged(View changedView, int vis) {
		super.onVisibilityChanged(changedView, vis);
		// Hiding the panel clears the user's choice and cancels the blink; on M and later the
		// torch is also switched off directly if it was blinking.
		if (vis != VISIBLE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (flashApi != null && blinking)
					flashApi.setFlashlight(false);
			} else
				wasHidden = true;
			flashOn = false;
			setFlashVisuals(flashOn, true);
		} else
			wasHidden = false;
	}

	/**
	 * Fades the icon, seek bar and toggle to full or 30% opacity over 300 ms; only when animate is
	 * true does it also start or cancel the blink and update blinking.
	 */
	private void setFlashVisuals(boolean flashOn, boolean animate) {
		if (flashIcon != null && blinkSpeedSeekBar != null && flashToggleView != null) {
			if (flashOn) {
				flashIcon.animate().setDuration(300).alpha(1f).start();
				blinkSpeedSeekBar.animate().setDuration(300).alpha(1f).start();
				flashToggleView.animate().setDuration(300).alpha(1f).start();

				if (animate) {
					blinking = true;
					flashIcon.startAnimation(blinkAnimation);
				}
			} else {
				flashIcon.animate().setDuration(300).alpha(0.3f).start();
				blinkSpeedSeekBar.animate().setDuration(300).alpha(0.3f).start();
				flashToggleView.animate().setDuration(300).alpha(0.3f).start();

				if (animate) {
					blinking = false;
					blinkAnimation.cancel();
				}
			}
		}
	}

	@Override
	public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == null)
			return;

		switch (seekBar.getId()) {
			case R.id.seekbar_flash_expanded:
				if (blinkAnimation != null)
					blinkAnimation.setDuration(progress);
				break;
		}
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar seekBar) {}

	@Override
	public void onTrackingEnded() {}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		// Touching the seek bar while the flash is off starts blinking.
		if (!flashOn) {
			flashOn = true;
			setFlashVisuals(flashOn, true);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
			case R.id.flash_on_off_expanded:
				flashOn = !flashOn;
				setFlashVisuals(flashOn, true);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		flashOn = false;
		setFlashVisuals(flashOn, true);
	}
}
