package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

/**
 * A seek bar standing upright: 0 at the bottom, max at the top. The horizontal progress drawable is
 * drawn turned by -90 degrees. Touch down starts tracking, a move sets the progress, and touch up
 * stops tracking; both up and cancel end it.
 */
public class AbsVerticalSeekBar extends ProgressBar {

    public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onStartTrackingTouch() {
    }

    protected void onStopTrackingTouch() {
    }

    protected void onTrackingEnded() {
    }

    /**
     * Sets the progress to scale (0..1) of max.
     */
    protected void setProgressInternal(float scale, boolean fromUser) {
        super.setProgress(Math.round(scale * getMax()));
    }

    @Override
    public synchronized void setProgress(int progress) {
        setProgressInternal(getMax() > 0 ? (float) progress / getMax() : 0, false);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                onStartTrackingTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                float scale = 1 - event.getY() / getHeight();
                setProgressInternal(Math.max(0, Math.min(1, scale)), true);
                break;
            case MotionEvent.ACTION_UP:
                onStopTrackingTouch();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                onTrackingEnded();
                setPressed(false);
                break;
        }
        return true;
    }
}
