package com.solteno.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.Qualavio.controlcenter.R;

import unnamed.UiUtils;

/**
 * Constraint layout that zooms while pressed and returns to normal size when the touch ends or is
 * cancelled; it also holds the listener told when it starts an activity.
 */
public class ConstraintLayoutClickAnimation extends ConstraintLayout {

    private float zoomScale = 1.1f;
    private OnStartActivityListener onStartActivityListener;

    /**
     * Without attributes the zoom stays at its 1.1 default.
     */
    public ConstraintLayoutClickAnimation(Context context) {
        super(context);
    }

    public ConstraintLayoutClickAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ConstraintLayoutClickAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickZoomAnimation);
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
                case MotionEvent.ACTION_CANCEL:
                    animate().scaleX(1f).scaleY(1f)
                            .setDuration(350).setInterpolator(UiUtils.interpolator);
                    break;

                default:
                    break;
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    public interface OnStartActivityListener {
        void onStartActivity();
    }

    public OnStartActivityListener getOnStartActivityListener() {
        return onStartActivityListener;
    }

    public void setOnStartActivityListener(OnStartActivityListener onStartActivityListener) {
        this.onStartActivityListener = onStartActivityListener;
    }
}
