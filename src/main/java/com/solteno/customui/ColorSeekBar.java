package com.solteno.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two bars, one above the other: a colour bar and an alpha bar, each with a thumb at a position
 * from 0 to 255. The alpha is the alpha bar's position.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        /**
         * Called whenever a position changes, with the alpha and the opaque colour picked.
         */
        void onColorChange(int alpha, int color);

        /**
         * Called when the finger leaves the bar.
         */
        void onColorChangeFinished();
    }

    private static final int MAX_POSITION = 255;
    private static final int[] COLORS = {0xFF000000, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00,
            0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFFFFFF};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    private int colorBarPosition;
    private int alphaBarPosition = MAX_POSITION;
    private boolean movingAlpha;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public int getColorBarPosition() {
        return colorBarPosition;
    }

    public int getAlphaBarPosition() {
        return alphaBarPosition;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        changed();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        changed();
    }

    /**
     * The opaque colour at the colour bar's position, blended between the two nearest of COLORS.
     */
    private int getColor() {
        float place = colorBarPosition * (COLORS.length - 1) / (float) MAX_POSITION;
        int index = Math.min((int) place, COLORS.length - 2);
        return ColorUtils.blendARGB(COLORS[index], COLORS[index + 1], place - index);
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onColorChange(alphaBarPosition, getColor());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        float left = radius, right = getWidth() - radius;
        float colorY = radius, alphaY = getHeight() - radius;
        int color = getColor();
        paint.setColor(color);
        paint.setStrokeWidth(radius);
        paint.setShader(new LinearGradient(left, 0, right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawLine(left, colorY, right, colorY, paint);
        paint.setShader(new LinearGradient(left, 0, right, 0, color & 0x00FFFFFF, color, Shader.TileMode.CLAMP));
        canvas.drawLine(left, alphaY, right, alphaY, paint);
        paint.setShader(null);
        canvas.drawCircle(left + (right - left) * colorBarPosition / MAX_POSITION, colorY, radius * 0.8f, paint);
        paint.setColor(ColorUtils.setAlphaComponent(color, alphaBarPosition));
        canvas.drawCircle(left + (right - left) * alphaBarPosition / MAX_POSITION, alphaY, radius * 0.8f, paint);
    }

    /**
     * A touch that starts on the lower half moves the alpha thumb, otherwise the colour thumb.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getHeight() / 4f;
        int position = Math.round((event.getX() - radius) * MAX_POSITION / (getWidth() - 2 * radius));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                movingAlpha = event.getY() > getHeight() / 2f;
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                if (movingAlpha) {
                    setAlphaBarPosition(position);
                } else {
                    setColorBarPosition(position);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onColorChangeFinished();
                }
                break;
        }
        return true;
    }
}
