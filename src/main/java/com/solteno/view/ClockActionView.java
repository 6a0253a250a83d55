/*
 * Image button that opens the clock app chosen under the "clock_application" preference, once a
 * tap's fade-out and fade-in animations have both finished. With no app chosen, a tap opens
 * ChooseClockSettings, the same screen a long press opens. There is no system default fallback as
 * in the calculator and camera views. Launch failures end in the "application not found" toast.
 */
package com.solteno.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.ChooseClockSettings;
import com.solteno.customui.ImageViewClickAnimation;

import unnamed.PreferenceStore;
import unnamed.PreferenceStoreFactory;

public class ClockActionView extends ImageViewClickAnimation implements View.OnClickListener, View.OnLongClickListener {
    Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    Context context;
    PreferenceStore settings;
    PackageManager packageManager;

    public ClockActionView(Context context) {
        super(context);
        init(context);
    }

    public ClockActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClockActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
     */
    final void openSettings() {
        Intent intent = new Intent(this.context, ChooseClockSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    private void init(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();
        settings = PreferenceStoreFactory.getInstance(this.context);
        fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each tap reassigns the listeners on the shared animation objects. The launch sits in the
        // fade-in's end callback, so it waits for both animations.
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
                            String clockPackage = settings.getString("clock_application", "");
                            // Empty means no clock was chosen, so the chooser screen opens instead
                            // of an app.
                            if (clockPackage.equals("")) {
                                openSettings();
                            } else {
                                // This is null when the package has no launcher activity or is not
                                // installed. Then nothing starts and no toast appears, yet the
                                // start listener below is still told.
                                Intent launchIntent = packageManager.getLaunchIntentForPackage(clockPackage);
                                if (launchIntent != null)
                                    context.startActivity(launchIntent);
                            }
                            // Skipped when anything above throws; the catch shows the toast
                            // instead.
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

    @Override
    public boolean onLongClick(View v) {
        openSettings();
        // Consumes the long press, so the click action does not also run when the finger lifts.
        return true;
    }
}
