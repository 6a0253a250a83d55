/*
 * Holds a context and a tag; the class defines no behavior of its own.
 */
package unnamed;

import android.content.Context;

public final class ScreenshotController {
    private String tag = "ScreenshotController";
    public Context context;

    public ScreenshotController(Context context) {
        this.context = context;
    }
}
