/*
 * A master auto-sync toggle icon whose image drawable cross-fades between off and on layers. The
 * flag syncEnabled mirrors ContentResolver's master sync setting, read at construction and again
 * on each attach, and SyncActionToggleTask writes it back.
 */
package com.solteno.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.solteno.customui.ImageViewClickAnimation;

public class SyncActionView extends ImageViewClickAnimation {
    private String tag = "SyncActionView";

    public TransitionDrawable transition;

    public boolean syncEnabled = false;

    public SyncActionView(Context context) {
        super(context);
        init();
    }

    public SyncActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyncActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Unlike SilentActionView, the TransitionDrawable here is the image drawable, not the
        // background; any other drawable type makes this cast throw.
        transition = (TransitionDrawable) getDrawable();
        transition.setCrossFadeEnabled(true);
        syncEnabled = ContentResolver.getMasterSyncAutomatically();
    }

    public boolean getState() {
        return syncEnabled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncEnabled = ContentResolver.getMasterSyncAutomatically();
        if (syncEnabled) {
            // Zero duration shows the on layer at once, with no fade.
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

}
