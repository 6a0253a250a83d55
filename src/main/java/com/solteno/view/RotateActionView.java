/*
 * A control-panel tile that shows and animates the auto-rotate state. It reads the system setting
 * through AutoRotationController when created and again each time it is attached. From that
 * setting it picks the image levels for the arrow and lock icons and the background's cross-fade
 * layer. setAnimationRotate plays the switch animation toward a given state, moving the icons with
 * spring animators. AutoRotationSaver reads the public autoRotate field to write the system
 * setting.
 */
package com.solteno.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.Qualavio.controlcenter.R;
import com.solteno.customui.RelativeLayoutClickAnimation;

import unnamed.AnimationDirections;
import unnamed.AutoRotationController;
import unnamed.SpringAnimator;
import unnamed.SpringConfig;

public class RotateActionView extends RelativeLayoutClickAnimation {

    private TransitionDrawable transition;

    /**
     * True while auto-rotation is on; AutoRotationSaver reads this value to write the system
     * setting.
     */
    public boolean autoRotate = false;
    AutoRotationController rotationHelper;
    private ImageView arrowView;
    private ImageView lockView;
    private SpringConfig arrowSpring;
    private SpringAnimator arrowAnimator;
    private SpringConfig lockSpring;
    private SpringAnimator lockAnimator;
    private String TAG = "RotateActionView";
    /**
     * All callbacks posted to this handler are removed when the view is detached.
     */
    public Handler handler = new Handler();

    public RotateActionView(Context context) {
        super(context);
        arrowSpring = new SpringConfig();
        lockSpring = new SpringConfig();
        init(context);
    }

    public RotateActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowSpring = new SpringConfig();
        lockSpring = new SpringConfig();
        init(context);
    }

    public RotateActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrowSpring = new SpringConfig();
        lockSpring = new SpringConfig();
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.rotate_action_layout, this, true);
        arrowView = findViewById(R.id.rotate_arrow);
        lockView = findViewById(R.id.rotate_lock);
        rotationHelper = new AutoRotationController(context);
        autoRotate = rotationHelper.isAutoRotationOn();
        arrowAnimator = new SpringAnimator(arrowView, AnimationDirections.DEFAULT, 0);
        lockAnimator = new SpringAnimator(lockView, AnimationDirections.DEFAULT, 0);
        // The layout's background must be a TransitionDrawable; any other background makes this
        // cast throw during construction.
        transition = (TransitionDrawable) getBackground();
        transition.setCrossFadeEnabled(true);
    }

    /**
     * Returns true when auto-rotation is off, meaning the rotation is locked.
     */
    public boolean getState() {
        return !autoRotate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        autoRotate = rotationHelper.isAutoRotationOn();
        // Level 0 stands for auto-rotation on and level 1 for off, for both icons.
        arrowView.setImageLevel(autoRotate ? 0 : 1);
        lockView.setImageLevel(autoRotate ? 0 : 1);
        if (rotationHelper != null && !autoRotate) {
            // A duration of 0 jumps straight to the second background layer for the off state; the
            // on state resets to the first layer.
            transition.startTransition(0);
        } else {
            transition.resetTransition();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Changes neither the setting nor autoRotate; it only animates toward the given state. For
     * true, the background reverses over 300 ms, the arrow turns from 0 to 360, and the lock
     * springs from 20 to 0. For false, the background fades forward over 300 ms and both icons
     * spring from 20 to 0.
     */
    public void setAnimationRotate(boolean rotate) {
        arrowView.setImageLevel(rotate ? 0 : 1);
        lockView.setImageLevel(rotate ? 0 : 1);
        if (rotate) {
            transition.reverseTransition(300);
            arrowSpring.setDampingRatio(1.0f);
            arrowSpring.setStiffness(50);
            arrowSpring.targetPosition = 360.0d;
            arrowAnimator.springConfig = arrowSpring;
            arrowAnimator.setStartValue(0.0f);
            arrowAnimator.start();

            lockSpring.setDampingRatio(0.2f);
            lockSpring.setStiffness(200);
            lockSpring.targetPosition = 0.0d;
            lockAnimator.springConfig = lockSpring;
            lockAnimator.setStartValue(20f);
            lockAnimator.start();
        } else {
            transition.startTransition(300);
            arrowSpring.setDampingRatio(0.2f);
            arrowSpring.setStiffness(200);
            arrowSpring.targetPosition = 0.0d;
            arrowAnimator.springConfig = arrowSpring;
            arrowAnimator.setStartValue(20f);
            arrowAnimator.start();

            // On this branch the lock uses the arrow's spring settings instead of lockSpring.
            lockAnimator.springConfig = arrowSpring;
            lockAnimator.setStartValue(20f);
            lockAnimator.start();
        }
    }

}
