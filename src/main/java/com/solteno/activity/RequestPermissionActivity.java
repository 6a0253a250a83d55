/*
 * Requests runtime permissions for the action named in the launching intent, or checks all of
 * them, and closes when a permission result arrives. Camera and read storage go through the system
 * request dialogs. Write-settings access cannot be requested that way, so it gets an explanation
 * dialog that opens the system settings screen for this app. The record action asks for write
 * storage, plus audio for video, and first shows a rationale dialog when the system says one is
 * due. onRequestPermissionsResult finishes the activity for every request code.
 */
package com.solteno.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;

import unnamed.BaseLocaleActivity;
import unnamed.RequestPermissionCancelListener;
import unnamed.RequestPermissionOkListener;

/**
 * Activity will request permission
 */

public class RequestPermissionActivity extends BaseLocaleActivity {
    private String tag = "RequestPermissionActivity";
    private Context context;
    /**
     * Created on the first showSettingsDialog call and kept, so later calls and the cancel button
     * reuse it.
     */
    private AlertDialog settingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // The intent action selects which permission to ask for. Each case returns, so only one
        // path runs.
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "EXTRA_CAMERA_PERMISSION":
                        requestCameraPermission();
                        return;
                    case "EXTRA_STORAGE_PERMISSION":
                        requestReadStoragePermission();
                        return;
                    case "EXTRA_SETTINGS_PERMISSION":
                        showSettingsDialog();
                        return;
                    case "EXTRA_RECORD_PERMISSION":
                        // The boolean extra is keyed by the action string itself. If it is absent
                        // it defaults to true, which asks for audio as well as storage. With
                        // false, only write storage is requested and the rationale message is
                        // about file access.
                        final boolean isRecordVideo = intent.getBooleanExtra(action, true);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] permissions = isRecordVideo ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO} : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            boolean showRationale = false;
                            for (String permission : permissions) {
                                showRationale |= shouldShowRequestPermissionRationale(permission);
                            }

                            if (!showRationale) {
                                // Uses code 2, like the camera request; the result callback
                                // finishes the activity whatever the code.
                                requestPermissions(permissions, 2);
                            } else {
                                int message = isRecordVideo ? R.string.require_record_permission_record_audio : R.string.request_record_permission_access_file;
                                new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, new RequestPermissionOkListener(this, permissions))
                                        .setNegativeButton(android.R.string.cancel, new RequestPermissionCancelListener(this))
                                        .create().show();
                            }
                        }
                        return;
                    default:
                        // Unknown actions fall back to checking everything.
                        checkAllPermissions();
                        return;
                }
            }
            // An intent with no action returns here without any checks.
            return;
        }
        // Reached only when getIntent() returned null.
        checkAllPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are not examined; the activity closes whether permissions were granted or
        // denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.finish();      // close activity
    }

    /**
     * check permission for activity to be able to work
     */
    private void checkAllPermissions() {
        // Each check starts its own request or dialog independently, and they are not chained. The
        // first permission result finishes the activity; with nothing to ask it finishes at once.
        if (!hasCameraPermission()) {
            requestCameraPermission();
        }
        if (!hasReadStoragePermission()) {
            requestReadStoragePermission();
        }
        if (!canWriteSettings()) {
            showSettingsDialog();
        }
        if (hasCameraPermission() && hasReadStoragePermission() && canWriteSettings()) {
            finish();
        }
    }

    private boolean hasCameraPermission() {
        // Before 6.0, permissions are granted at install time, so they count as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadStoragePermission() {
        // Same rule as hasCameraPermission, written as a negation: true below 6.0 or when the
        // permission is granted.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
    }

    private void requestCameraPermission() {
        if (!hasCameraPermission()) {
            // Camera goes through ActivityCompat with code 2, while read storage requests directly
            // with code 123.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        }
    }

    private void requestReadStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
    }

    /**
     * Builds and shows the write-settings explanation. OK opens the settings screen and finishes,
     * Cancel dismisses and finishes, and the dismiss listener does nothing.
     */
    private void showSettingsDialog() {
        try {
            // Declared final so the cancel listener can create the dialog from the same builder.
            final AlertDialog.Builder builder = new AlertDialog.Builder(RequestPermissionActivity.this);
            builder.setTitle(R.string.request_permission_title);
            builder.setMessage(R.string.settings_permission_dialog);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        // openWriteSettings launches nothing if access is already granted; the
                        // activity finishes either way.
                        openWriteSettings();
                        RequestPermissionActivity.this.finish();
                    } catch (Throwable e) {
                        Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // settingsDialog is normally assigned before this button can be pressed, so
                    // the create here runs only if it is still null.
                    if (settingsDialog == null) {
                        settingsDialog = builder.create();
                    }
                    if (settingsDialog != null) {
                        settingsDialog.dismiss();
                    }
                    RequestPermissionActivity.this.finish();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // nothing to do on dismiss
                }

            });
            if (settingsDialog == null) {
                settingsDialog = builder.create();
            }

            if (settingsDialog != null) {
                settingsDialog.show();
            }
        } catch (Throwable e) {
            // If building or showing the dialog fails, the settings screen is opened directly.
            openWriteSettings();
        }
    }

    /**
     * @return true if android api < 6.0, or android api >= 6.0 and user permit app to write settings
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, and the version test short-circuits
        // before reaching it on older devices.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * Open android write settings screen
     */
    private void openWriteSettings() {
        if (!canWriteSettings()) {
            try {
                // The package URI points the settings screen at this app. NEW_TASK is needed
                // because the start goes through the application context, and EXCLUDE_FROM_RECENTS
                // keeps the screen out of the recents list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
            } catch (Throwable e) {
                Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
