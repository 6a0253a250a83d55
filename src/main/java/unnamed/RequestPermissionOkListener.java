package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for the given permissions under request code 2.
 */
public class RequestPermissionOkListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final String[] permissions;

    public RequestPermissionOkListener(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, permissions, 2);
    }
}
