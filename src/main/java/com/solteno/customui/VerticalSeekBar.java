/*
 * Vertical seek bar that relays the tracking and progress hooks of AbsVerticalSeekBar to one
 * optional listener. Each call is skipped while no listener is set.
 */
package com.solteno.customui;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.AbsVerticalSeekBar;

public class VerticalSeekBar
        extends AbsVerticalSeekBar {

    /**
     * Only one listener is held: setting a new one replaces the old, and null turns all callbacks
     * off.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onStartTrackingTouch() {
        if (this.listener != null)
            this.listener.onStartTrackingTouch(this);
    }

    @Override
    protected final void setProgressInternal(float scale, boolean fromUser)
    {
        // The superclass runs first, so getProgress() already holds the new value when the
        // listener is told. fromUser is passed through unchanged.
        super.setProgressInternal(scale, fromUser);

        if (this.listener != null)
            this.listener.onProgressChanged(this, getProgress(), fromUser);
    }

    @Override
    protected final void onTrackingEnded()
    {
        // This hook is separate from onStopTrackingTouch and passes no seek bar, so a listener
        // shared by several bars cannot tell which one ended.
        if (this.listener != null)
            this.listener.onTrackingEnded();
    }

    @Override
    protected final void onStopTrackingTouch()
    {
        if (this.listener != null)
            this.listener.onStopTrackingTouch(this);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
    {
        this.listener = listener;
    }

    public interface OnSeekBarChangeListener
    {
        void onStartTrackingTouch(VerticalSeekBar verticalSeekBar);

        void onProgressChanged(VerticalSeekBar verticalSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(VerticalSeekBar verticalSeekBar);

        void onTrackingEnded();
    }

}
