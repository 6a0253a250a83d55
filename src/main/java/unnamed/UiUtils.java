package unnamed;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Resources;

public final class UiUtils {

    /**
     * The curve of the press zoom of the click views and of the panel's moves.
     */
    public static final TimeInterpolator interpolator = Interpolators.fastOutSlowInInterpolator;

    private UiUtils() {
    }

    public static String getPreferenceString(Context context, String key) {
        return PreferenceUtils.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static class StringTriple {
        public String first;
        public String second;
        public String third;
    }
}
