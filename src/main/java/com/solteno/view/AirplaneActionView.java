/*
 * An animated image button whose two-layer drawable cross-fades to show whether airplane mode is
 * on. It reads the mode through AirplaneModeChecker at construction and again every time the view
 * is attached to a window.
 */
package com.solteno.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.solteno.customui.ImageViewClickAnimation;

import unnamed.AirplaneModeChecker;

public class AirplaneActionView extends ImageViewClickAnimation {
    private String tag = "AirplaneActionView";
    public AirplaneModeChecker airplaneManager;
    public TransitionDrawable transitionDrawable;
    public boolean airplaneOn = false;

    public AirplaneActionView(Context context) {
        super(context);
        init(context);
    }

    public AirplaneActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AirplaneActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this. The cast requires the view's drawable to be a
     * TransitionDrawable, or construction throws ClassCastException. Crossfade makes the first
     * layer fade out as the second fades in.
     */
    private void init(Context context) {
        airplaneManager = new AirplaneModeChecker(context);
        airplaneOn = airplaneManager.isAirplaneModeOn();
        transitionDrawable = (TransitionDrawable) getDrawable();
        transitionDrawable.setCrossFadeEnabled(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (airplaneManager != null && airplaneManager.isAirplaneModeOn()) {
            // A zero duration jumps straight to the second layer, which is the "on" look;
            // resetTransition shows the first layer.
            transitionDrawable.startTransition(0);
        } else {
            transitionDrawable.resetTransition();
        }
    }
}
