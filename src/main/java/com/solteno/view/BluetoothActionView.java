/*
 * Animated image button that shows the Bluetooth state through a two-layer cross-fading drawable.
 * bluetoothOn holds the state read at construction, and BluetoothActionToggleTask reads it. That
 * task can also reach the package-private controller because it sits in the same package.
 */
package com.solteno.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.solteno.customui.ImageViewClickAnimation;

import unnamed.BluetoothController;

public class BluetoothActionView extends ImageViewClickAnimation {
    private String tag = "BluetoothActionView";
    public TransitionDrawable transitionDrawable;
    BluetoothController bluetoothController;
    public boolean bluetoothOn = false;

    public BluetoothActionView(Context context) {
        super(context);
        init(context);
    }

    public BluetoothActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BluetoothActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor. The drawable must be a TransitionDrawable or the cast throws.
     */
    private void init(Context context) {
        bluetoothController = new BluetoothController(context);
        bluetoothOn = bluetoothController.isBluetoothOn();
        transitionDrawable = (TransitionDrawable) getDrawable();
        transitionDrawable.setCrossFadeEnabled(true);
    }

    public boolean getState() {
        return bluetoothOn;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The adapter state is queried again here rather than taken from bluetoothOn, so the icon
        // matches the adapter each time the view attaches. A duration of 0 shows the second layer
        // at once.
        if (bluetoothController != null && bluetoothController.isBluetoothOn()) {
            transitionDrawable.startTransition(0);
        } else {
            transitionDrawable.resetTransition();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null removes every pending callback and message on handler, so nothing queued
        // through it runs after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
    }
}
