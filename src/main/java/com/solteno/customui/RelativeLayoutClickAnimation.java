/*
 * Relative layout that scales itself up to zoomScale over 350 ms on a touch down and back to 1 on
 * up or cancel, using the same interpolator. All actual touch handling is left to RelativeLayout.
 */
package com.solteno.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.Qualavio.controlcenter.R;

import unnamed.UiUtils;

public class RelativeLayoutClickAnimation extends RelativeLayout {

    private String TAG = "RelativeLayoutClickAnim";
    /**
     * Layouts built in code keep 1.1, because the one-argument constructor never reads attributes.
     */
    private float zoomScale = 1.1f;

    public RelativeLayoutClickAnimation(Context context) {
        super(context);
    }

    public RelativeLayoutClickAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RelativeLayoutClickAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickZoomAnimation);
        // Falls back to 1.1 when the attribute is absent. A value below 1 would make the layout
        // shrink on press instead of growing.
        this.zoomScale = a.getFloat(R.styleable.ClickZoomAnimation_zoomScale, 1.1f);
        a.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent != null) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    animate().scaleX(zoomScale).scaleY(zoomScale)
                            .setDuration(350).setInterpolator(UiUtils.interpolator);
                    break;

                case MotionEvent.ACTION_UP:
                    animate().scaleX(1f).scaleY(1f)
                            .setDuration(350).setInterpolator(UiUtils.interpolator);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    animate().scaleX(1f).scaleY(1f)
                            .setDuration(350).setInterpolator(UiUtils.interpolator);
                    break;

                default:
                    break;
            }
        }
        // Whether the rest of the gesture, including the up that restores the scale, is delivered
        // here depends on this returned value, which is true when the layout is clickable.
        return super.onTouchEvent(motionEvent);
    }
}
