/*
 * Image button that opens a camera after the same fade-out and fade-in sequence as the other
 * action views. When the fade-in ends, it launches the package stored under "camera_application".
 * With none stored, it fires the still-image camera intent, and if that intent fails, it opens
 * ChooseCameraSettings. Any other failure shows the "application not found" toast. Unlike the
 * calculator and clock views, it sets no long-press handler.
 */
package com.solteno.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.ChooseCameraSettings;
import com.solteno.customui.ImageViewClickAnimation;

import unnamed.PreferenceStore;
import unnamed.PreferenceStoreFactory;

public class CameraActionView extends ImageViewClickAnimation implements View.OnClickListener {
    private String tag = "CameraActionView";
    Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    Context context;
    PreferenceStore settings;
    PackageManager packageManager;

    public CameraActionView(Context context) {
        super(context);
        init(context);
    }

    public CameraActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();
        settings = PreferenceStoreFactory.getInstance(this.context);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Setting the listeners inside onClick chains the steps: the fade-out's end starts the
        // fade-in, and the fade-in's end does the launch. They are replaced on every tap.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            String cameraPackage = settings.getString("camera_application", "");
                            // A stored package with no launch intent, for example one no longer
                            // installed, is skipped: nothing starts and no toast appears.
                            if (!cameraPackage.equals("")) {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage(cameraPackage);
                                if (launchIntent != null)
                                    context.startActivity(launchIntent);
                            } else {
                                try {
                                    Intent intent = new Intent();
                                    // INTENT_ACTION_STILL_IMAGE_CAMERA lets the system choose any
                                    // app that opens the camera for photos. NEW_TASK is set
                                    // because context may not be an Activity.
                                    intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } catch (Throwable e) {
                                    // Reached only from the branch where no package is stored, so
                                    // cameraPackage is empty here and ChooseCameraSettings opens.
                                    if (cameraPackage.equals("")) {
                                        Intent intent = new Intent(context, ChooseCameraSettings.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } else {
                                        Intent launchIntent = packageManager.getLaunchIntentForPackage(cameraPackage);
                                        if (launchIntent != null)
                                            context.startActivity(launchIntent);
                                    }
                                }
                            }
                            // Lies inside the outer try, so the listener is told only when no
                            // exception reaches the outer catch. A launch that throws there shows
                            // the toast instead.
                            if (getOnStartActivityListener() != null)
                                getOnStartActivityListener().onStartActivity();
                        } catch (Throwable e) {
                            Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(fadeOutAnimation);

    }

}
