package com.solteno.customui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Click-zoom image view drawn as a circle that turns like a record between startAnimation() and
 * stopAnimation().
 */
public class CircleImageViewClickAnimation extends ImageViewClickAnimation {

    private final Path circle = new Path();
    private ObjectAnimator rotation;

    public CircleImageViewClickAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
                Path.Direction.CW);
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }

    /**
     * Starts or resumes one turn every 10 s, repeated until stopAnimation().
     */
    public void startAnimation() {
        if (rotation == null) {
            rotation = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
            rotation.setDuration(10000);
            rotation.setRepeatCount(ValueAnimator.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.start();
        } else {
            rotation.resume();
        }
    }

    /**
     * Holds the art at its current angle.
     */
    public void stopAnimation() {
        if (rotation != null) {
            rotation.pause();
        }
    }
}
