/*
 * Shows the record setup screen with an up arrow. On Android 6.0 and later it asks for external
 * storage write access if that access is missing. When no rationale is needed it requests the
 * permission at once with code 2; otherwise it first shows an explanation dialog whose buttons are
 * handled by the shared permission listeners. Back and the up arrow both close the screen with a
 * slide-out animation.
 */
package com.solteno.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.Qualavio.controlcenter.R;

import unnamed.BaseLocaleActivity;
import unnamed.RequestPermissionCancelListener;
import unnamed.RequestPermissionOkListener;

public class RecordSetupActivity extends BaseLocaleActivity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_setup);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.record_setup);
        }

        context = getApplicationContext();


        // Checked through PackageManager so the call works on every API level; below 6.0 the
        // request is skipped regardless.
        boolean writePermission = (context.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if (!writePermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            boolean showRationale = false;
            for (String permission : permissions) {
                // OR-ing over the array gives true if any permission should get a rationale,
                // meaning the user denied it before.
                showRationale |= shouldShowRequestPermissionRationale(permission);
            }

            if (!showRationale) {
                requestPermissions(permissions, 2);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.request_record_permission_access_file);
                builder.setPositiveButton(android.R.string.ok, new RequestPermissionOkListener(this, permissions));
                builder.setNegativeButton(android.R.string.cancel, new RequestPermissionCancelListener(this));
                builder.create().show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, which finishes the activity, so that it replaces the exit
        // transition.
        this.overridePendingTransition(R.anim.empty_anim, R.anim.left_to_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
