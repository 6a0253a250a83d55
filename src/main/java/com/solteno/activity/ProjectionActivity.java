/*
 * Asks the user for screen-capture permission on Lollipop and later. A granted result is forwarded
 * to ControlCenterService as ACTION_SETUP_PROJECT, carrying the result's extras plus the result
 * code. The activity finishes after any answer, and at once if the request cannot be made.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.solteno.service.ControlCenterService;

import unnamed.BaseLocaleActivity;

public class ProjectionActivity extends BaseLocaleActivity {
    private String TAG = "ProjectionActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code sent with the capture intent in onCreate.
        if(requestCode == 111){
            if(resultCode == Activity.RESULT_OK){
                Intent projectionIntent = new Intent(this, ControlCenterService.class);
                projectionIntent.setAction("ACTION_SETUP_PROJECT");
                if (data != null && data.getExtras() != null) {
                    // Copies the grant's extras and adds resultCode, so the service receives both
                    // parts of the user's answer.
                    projectionIntent.putExtras(data.getExtras());
                }
                projectionIntent.putExtra("resultCode", resultCode);
                startService(projectionIntent);
            }
        }
        // Finishes for every result, denial included.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplication().getSystemService("media_projection");
                if(mediaProjectionManager != null){
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 111);
                }
            }
        }catch(Throwable e){
            // Any failure creating the capture request closes the activity immediately.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
