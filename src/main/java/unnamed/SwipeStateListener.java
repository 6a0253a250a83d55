/*
 * Implemented by list view holders to react, given a context, when a drag or swipe by the touch
 * helper starts and ends.
 */
package unnamed;

import android.content.Context;

public interface SwipeStateListener {
    void onSwipeStart(Context context);

    void onSwipeEnd(Context context);
}
