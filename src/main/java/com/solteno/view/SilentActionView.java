/*
 * A silent-mode toggle icon that draws a rounded rect in the current paint color with a shifted
 * rounded rect cut out of it, over a cross-fading TransitionDrawable background. onLayout sizes
 * the geometry once and loads the animator with the radius holder and the on-color holder; while
 * attached, an update listener copies each frame's radius and color into the fields onDraw reads.
 * onAttachedToWindow resyncs state, background and paint with the real ringer mode, and
 * SilentActionToggleTask reads state and soundModeController to change it.
 */
package com.solteno.view;

import android.animation.ArgbEvaluator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.solteno.customui.ImageViewClickAnimation;

import unnamed.SoundModeController;

public class SilentActionView extends ImageViewClickAnimation {
    private String tag = "SilentActionView";

    SoundModeController soundModeController;

    public boolean state = false;
    public PropertyValuesHolder radiusHolder;
    public PropertyValuesHolder colorOnHolder;
    /**
     * Built alongside colorOnHolder but not loaded into the animator here; it runs the same two
     * colors in reverse for the off direction.
     */
    public PropertyValuesHolder colorOffHolder;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private RectF clipRect = new RectF();
    private RectF drawRect = new RectF();
    private int animatedRadius;
    private int radiusX;
    private int radiusY;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int width = 0;
    private int height = 0;

    public SilentActionView(Context context) {
        super(context);
        init(context);
    }

    public SilentActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SilentActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ValueAnimator animator = new ValueAnimator();
    private String radiusProperty = "radius";
    private String colorProperty = "color";

    public TransitionDrawable transition;

    private void init(Context context) {
        soundModeController = new SoundModeController(context);
        // Snapshot of the ringer state, read again on each attach. The toggle task acts on this
        // field, so callers update it before posting.
        state = soundModeController.isSilentMode();
        // The background must be a TransitionDrawable, or this cast throws while the view is
        // constructed.
        transition = (TransitionDrawable) getBackground();
        transition.setCrossFadeEnabled(true);
    }

    public SoundModeController getSoundModeController() {
        return soundModeController;
    }

    public boolean getState() {
        return state;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A listener is added on every attach and all are removed on detach, so one stays
        // registered per attachment.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation != null) {
                    animatedRadius = (int) animation.getAnimatedValue(radiusProperty);
                    int color = (int) animation.getAnimatedValue(colorProperty);
                    paint.setColor(color);
                    invalidate();
                }
            }
        });

        state = soundModeController != null && soundModeController.isSilentMode();
        if (state) {
            // A zero duration jumps straight to the second layer, so reattaching shows the current
            // state without animating.
            transition.startTransition(0);
            paint.setColor(0xFF5945B4);
        } else {
            transition.resetTransition();
            paint.setColor(Color.WHITE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // handler comes from ImageViewClickAnimation; clearing it drops every callback still
        // queued there once the view leaves the window.
        handler.removeCallbacksAndMessages(null);
        animator.removeAllUpdateListeners();
    }

    @Override
    protected void onDraw(Canvas c) {
        try {
            c.save();
            path.rewind();

            // Cut the shifted rounded rect out of the drawn one
            clipRect.set(
                    left + animatedRadius,
                    top - height / 10,
                    right + width / 10,
                    bottom - animatedRadius
            );
            // For a 100 by 100 view the drawn rect spans 30..70 each way and animatedRadius is 10,
            // so the clip rect set above spans x 40..80 and y 20..60, removing the upper-right
            // part; at the animation's -1 midpoint it spans x 29..80 and y 20..71, past the drawn
            // rect's left and bottom edges.
            path.addRoundRect(clipRect, radiusX, radiusY, Path.Direction.CW);
            // DIFFERENCE keeps everything outside the path, so the fill below skips the cutout.
            c.clipPath(path, Region.Op.DIFFERENCE);

            drawRect.set(left, top, right, bottom);
            c.drawRoundRect(drawRect, radiusX, radiusY, paint);
            c.restore();
        } catch (Throwable t) {
            super.onDraw(c);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // clipPath is not supported on hardware-accelerated canvases at this API level, so the
        // view is drawn in software there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // Measure only once
        if (width > 0 && height > 0) {
            return;
        }
        width = getWidth();
        height = getHeight();

        radiusX = width / 2;
        radiusY = height / 2;

        // Each edge sits 2/5 of the half-size from the centre; integer math gives 50 - 20 = 30 for
        // a 100-pixel side.
        left = radiusX - radiusX * 2 / 5;
        top = radiusY - radiusY * 2 / 5;
        right = radiusX + radiusX * 2 / 5;
        bottom = radiusY + radiusY * 2 / 5;

        animatedRadius = width / 10;
        // Radius runs 10, -1, 10 for a 100-pixel width, as -10/6 truncates to -1.
        radiusHolder = PropertyValuesHolder.ofInt(radiusProperty, animatedRadius, -animatedRadius / 6, animatedRadius);
        colorOnHolder = PropertyValuesHolder.ofObject(colorProperty, new ArgbEvaluator(), Color.WHITE, 0xFF5945B4);
        colorOffHolder = PropertyValuesHolder.ofObject(colorProperty, new ArgbEvaluator(), 0xFF5945B4, Color.WHITE);
        animator.setValues(radiusHolder, colorOnHolder);
        animator.setDuration(666);
        animator.setInterpolator(new DecelerateInterpolator(1.2f));

    }
}
