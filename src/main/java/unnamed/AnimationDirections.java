package unnamed;

import android.util.Property;
import android.view.View;

/**
 * The view property a SpringAnimator moves.
 */
public enum AnimationDirections {
    /** The view's y, in pixels. */
    VERTICAL(View.Y),
    /** The view's x, in pixels. */
    HORIZONTAL(View.X),
    /** The view's rotation, in degrees. */
    DEFAULT(View.ROTATION);

    final Property<View, Float> property;

    AnimationDirections(Property<View, Float> property) {
        this.property = property;
    }
}
