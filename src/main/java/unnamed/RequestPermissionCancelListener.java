package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity that asked.
 */
public class RequestPermissionCancelListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public RequestPermissionCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
