/*
 * Toggles the torch from a control-panel button. init creates the Camera2-based controller on
 * Android M and later, or the legacy one on older versions, and copies its enabled flag as the
 * starting state. A tap first checks the camera permission and flash hardware. If either is
 * missing, it sends the user to a permission screen or a fallback light screen. Otherwise it flips
 * flashOn, starts the matching on or off task on the chosen controller, and swaps the icon between
 * two fade-in animations.
 */
package com.solteno.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.LightActivity;
import com.solteno.activity.RequestPermissionActivity;
import com.solteno.customui.ImageViewClickAnimation;

import unnamed.Camera2FlashlightController;
import unnamed.FlashlightController;

public class FlashActionView extends ImageViewClickAnimation implements View.OnClickListener {
    private String TAG = "FlashActionView";
    private Context context;
    private FlashlightController legacyFlash;
    private Camera2FlashlightController flashManager;
    private Animation clickAnimation;
    Animation flashOnAnimation;
    /**
     * Local torch state. It is flipped on each accepted tap before the background task runs, so it
     * shows what was requested, not a confirmed result.
     */
    boolean flashOn = false;

    public FlashActionView(Context context) {
        super(context);
        init(context);
    }

    public FlashActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlashActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Only one of the two controllers is created, so the other field stays null for the life
        // of the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flashManager = new Camera2FlashlightController(context);
            flashOn = flashManager.enabled;
        } else {
            legacyFlash = new FlashlightController();
            flashOn = legacyFlash.enabled;
        }
        // Both animations come from the same fade_in resource but are separate objects, so each
        // can carry its own listener.
        flashOnAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
        clickAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Before Android M runtime permissions do not apply, so only a null view blocks the torch
        // there; on M and later a missing CAMERA grant also blocks it.
        boolean mayUseCamera = v != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
        if (!mayUseCamera) {
            // Here the listener is told before the permission screen starts; in the no-flash
            // branch below it is told after.
            if (getOnStartActivityListener() != null) {
                getOnStartActivityListener().onStartActivity();
            }
            Intent intent = new Intent(context, RequestPermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("EXTRA_CAMERA_PERMISSION");
            context.startActivity(intent);
            return;
        }
        // Without flash hardware, the light screen opens instead and flashOn is left unchanged.
        boolean isFlash = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (!isFlash) {
            Intent intent = new Intent(context, LightActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            if (getOnStartActivityListener() != null) {
                getOnStartActivityListener().onStartActivity();
            }
            return;
        }
        // Flipped before the tasks start, and the next tap reads this value, so two quick taps
        // send an on task and then an off task.
        flashOn = !flashOn;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (flashManager != null) {
                if (flashOn) {
                    flashManager.new InitTorchTask().execute();
                } else {
                    flashManager.new TurnOffTask().execute();
                }
            }
        } else {
            if (legacyFlash != null) {
                if (flashOn) {
                    // The legacy controller's enabled flag is set directly here, while the Camera2
                    // branch does not touch flashManager.enabled.
                    legacyFlash.enabled = true;
                    legacyFlash.new OpenCameraTask().execute();
                } else {
                    legacyFlash.enabled = false;
                    legacyFlash.new ReleaseTask().execute();
                }
            }
        }
        // The icon changes only when the first fade ends, so the new image appears as the second
        // fade begins.
        clickAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (flashOn) {
                    setImageResource(R.drawable.action_flash_on);
                } else {
                    setImageResource(R.drawable.action_flash);
                }
                flashOnAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                startAnimation(flashOnAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(clickAnimation);
    }
}
