/*
 * Paints a drawable over the strips of a frame layout that the system window insets cover. The
 * insets listener records the inset sizes, then turns drawing on only when there are system window
 * insets and a drawable, and consumes the insets. draw then fills the top, bottom, left and right
 * strips with that drawable.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.R;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a foreground drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
	Drawable insetForeground;
	Rect insets;
	private Rect tempRect = new Rect();

	public ScrimInsetsFrameLayout(Context context) {
		this(context, null);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyle, R.style.Widget_Design_ScrimInsetsFrameLayout);
		insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing stays off until the insets listener finds something to paint.
		setWillNotDraw(true);

		ViewCompat.setOnApplyWindowInsetsListener(this, new android.support.v4.view.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				if (ScrimInsetsFrameLayout.this.insets == null) {
					ScrimInsetsFrameLayout.this.insets = new Rect();
				}
				ScrimInsetsFrameLayout.this.insets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
						insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
				onInsetsChanged(insets);
				// System window insets are only checked on KITKAT_WATCH and later.
				boolean hasSystemWindows = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
						&& insets.hasSystemWindowInsets();
				setWillNotDraw(!hasSystemWindows || insetForeground == null);
				ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
				// Consuming the system window insets keeps them from being passed on to child
				// views.
				return insets.consumeSystemWindowInsets();
			}
		});
	}

	/**
	 * Runs after new insets are stored and before drawing is re-enabled; it is empty here, so
	 * subclasses can react.
	 */
	public void onInsetsChanged(WindowInsetsCompat insets) {
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetForeground != null) {
			int sc = canvas.save();
			// Translating by the scroll offset keeps the strips at the view's visible edges when
			// its content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, insets.top);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			// Bottom
			tempRect.set(0, height - insets.bottom, width, height);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			// Left
			tempRect.set(0, insets.top, insets.left, height - insets.bottom);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			// Right
			tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			insetForeground.setBounds(tempRect);
			insetForeground.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (insetForeground != null) {
			// Registering this view as callback lets the drawable request redraws while attached;
			// the registration is cleared on detach.
			insetForeground.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetForeground != null) {
			insetForeground.setCallback(null);
		}
	}

}
