/*
 * Image view that grows to a configurable scale while pressed and animates back to normal size on
 * release or cancel, while still passing each touch to the standard view handling. It also stores
 * an activity-start listener and owns a handler that all instances share.
 */
package com.solteno.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.Qualavio.controlcenter.R;

import unnamed.UiUtils;

public class ImageViewClickAnimation extends AppCompatImageView  {
    private static String TAG = "ImageViewClickAnimation";

    /**
     * Views built in code keep 1.1, because the one-argument constructor reads no attributes.
     */
    private float zoomScale = 1.1f;

    public ImageViewClickAnimation(Context context) {
        super(context);
    }

    public ImageViewClickAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ImageViewClickAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickZoomAnimation);
        // If the attribute is absent the value is 1.1, which makes the view 10% larger on press.
        // The TypedArray is recycled right after reading, as TypedArray requires.
        this.zoomScale = a.getFloat(R.styleable.ClickZoomAnimation_zoomScale, 1.1f);
        a.recycle();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public interface OnStartActivityListener {
        void onStartActivity();
    }

    private OnStartActivityListener onStartActivityListener;

    public ImageViewClickAnimation.OnStartActivityListener getOnStartActivityListener() {
        return onStartActivityListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null removes every pending callback and message. The handler is static, so this
        // also clears work posted by other instances.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent != null) {
            // getAction() is compared unmasked, so moves and secondary-pointer events fall to
            // default and leave the scale as it is.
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
        // The scale animation does not consume events, so the superclass still handles clicks and
        // decides the return value.
        return super.onTouchEvent(motionEvent);
    }

    public static final Handler handler = new Handler();

    public void setOnStartActivityListener(OnStartActivityListener onStartActivityListener) {
        this.onStartActivityListener = onStartActivityListener;
    }

    @Override
    public void setImageResource(int resId) {
        // If the normal path throws any Throwable, the drawable is fetched straight from resources
        // instead; a failure there reaches the caller.
        try {
            super.setImageResource(resId);
        } catch (Throwable throwable) {
            setImageDrawable(getResources().getDrawable(resId));
        }
    }
}
