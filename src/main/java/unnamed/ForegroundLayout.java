/*
 * A LinearLayoutCompat that draws a foreground drawable over its content. The drawable, its
 * gravity and whether it covers the padding are read from XML attributes. Changes to size, layout,
 * drawable or gravity set needsBoundsUpdate, and draw places the drawable with Gravity.apply only
 * when that flag is set. The state, hotspot, jump-to-state and verifyDrawable overrides keep a
 * stateful or animated foreground in step with the view.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

public class ForegroundLayout extends LinearLayoutCompat {
    /**
     * Null means no foreground; setForeground turns view drawing on or off to match.
     */
    private Drawable foreground;
    /**
     * Reused on each bounds update: selfBounds is the container area, and overlayBounds receives
     * the result of Gravity.apply.
     */
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    private int gravity = Gravity.FILL;
    /**
     * When true, draw fits the foreground to the full view size; when false, to the area inside
     * the padding.
     */
    protected boolean insidePadding = true;
    boolean needsBoundsUpdate = false;

    public ForegroundLayout(Context context) {
        this(context, null);
    }

    public ForegroundLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ForegroundLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        // Reads the attributes declared under the design library's ForegroundLinearLayout
        // styleable; gravity keeps its FILL default when the attribute is absent.
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.ForegroundLinearLayout, defStyle, 0);
        this.gravity = array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.gravity);

        Drawable drawable = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if(drawable != null) {
            // Goes through setForeground so that the callback, state and redraw flags are set up.
            this.setForeground(drawable);
        }

        this.insidePadding = array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // The TypedArray must be recycled after the last read.
        array.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(this.foreground != null) {
            Drawable drawable = this.foreground;
            // Bounds are recomputed only after a size, layout, drawable or gravity change, not on
            // every frame.
            if(this.needsBoundsUpdate) {
                this.needsBoundsUpdate = false;
                Rect self = this.selfBounds;
                Rect overlay = this.overlayBounds;
                // Sizes come from the current frame. For example, a 200×100 view with padding 10
                // on every side gets self bounds (10,10,190,90) when insidePadding is false.
                int width = this.getRight() - this.getLeft();
                int height = this.getBottom() - this.getTop();
                if(this.insidePadding) {
                    self.set(0, 0, width, height);
                } else {
                    self.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
                }

                // FILL stretches the overlay over the whole self rect. Other gravities keep the
                // intrinsic size: a 24×24 icon with CENTER in (0,0,200,100) gets (88,38,112,62).
                Gravity.apply(this.gravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), self, overlay);
                drawable.setBounds(overlay);
            }

            // Drawn after super.draw, so it sits on top of the children.
            drawable.draw(canvas);
        }

    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if(this.foreground != null) {
            this.foreground.setHotspot(x, y);
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if(this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(this.getDrawableState());
        }

    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.gravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if(this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps an update pending from an earlier change when this layout pass reports no
        // change.
        this.needsBoundsUpdate |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.needsBoundsUpdate = true;
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing.
        if(this.foreground != drawable) {
            if(this.foreground != null) {
                // Detaches the old drawable so it no longer invalidates or schedules work on this
                // view.
                this.foreground.setCallback(null);
                this.unscheduleDrawable(this.foreground);
            }

            this.foreground = drawable;
            this.needsBoundsUpdate = true;

            if(this.foreground != null) {
                // A ViewGroup skips its own drawing by default; this turns drawing on while a
                // foreground exists, and the else branch turns it back off.
                this.setWillNotDraw(false);
                drawable.setCallback(this);
                if(drawable.isStateful()) {
                    drawable.setState(this.getDrawableState());
                }

                if(this.gravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                this.setWillNotDraw(true);
            }

            this.requestLayout();
            this.invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if(this.gravity != gravity) {
            // A gravity with no horizontal part gets START, and one with no vertical part gets
            // TOP; for example, CENTER_VERTICAL becomes CENTER_VERTICAL|START.
            if((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity) == 0) {
                gravity |= Gravity.START;
            }

            if((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            this.gravity = gravity;
            this.needsBoundsUpdate = true;
            if(this.gravity == Gravity.FILL && this.foreground != null) {
                Rect padding = new Rect();
                this.foreground.getPadding(padding);
            }

            // Only a layout is requested; the new placement is computed on the next draw.
            this.requestLayout();
        }

    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Lets the foreground's invalidateSelf and scheduling calls reach this view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }
}
