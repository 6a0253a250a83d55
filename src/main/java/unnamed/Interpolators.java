/*
 * Holds shared interpolator instances for animations, plus a linear interpolation helper.
 */
package unnamed;

import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public final class Interpolators {
	static final Interpolator linearInterpolator = new LinearInterpolator();
	static final Interpolator fastOutSlowInInterpolator = new FastOutSlowInInterpolator();
	public static final Interpolator fastOutLinearInInterpolator = new FastOutLinearInInterpolator();
	public static final Interpolator linearOutSlowInInterpolator = new LinearOutSlowInInterpolator();
	public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

	static float lerp(float x0, float x1, float t) {
		// Returns x0 at t = 0 and x1 at t = 1; lerp(10, 20, 0.25) gives 10 + 0.25 * 10 = 12.5, and
		// a t outside 0 to 1 extrapolates past the ends.
		return x0 + t * (x1 - x0);
	}
}
