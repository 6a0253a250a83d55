/*
 * Image button that opens a calculator. A tap plays a fade-out and then a fade-in, and only when
 * the fade-in ends does it launch an app. It uses the package stored under
 * "calculator_application", or, with none stored, any app in the calculator category. A long press
 * opens ChooseCalculatorSettings, as does a failed default launch when no package is stored. After
 * each launch attempt the listener from getOnStartActivityListener, if set, is told, even when the
 * launch failed.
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
import com.solteno.activity.ChooseCalculatorSettings;
import com.solteno.customui.ImageViewClickAnimation;

import unnamed.PreferenceStore;
import unnamed.PreferenceStoreFactory;

public class CalculatorActionView extends ImageViewClickAnimation implements View.OnClickListener, View.OnLongClickListener {
    private String tag = "CalculatorActionView";
    Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    Context context;
    PreferenceStore settings;
    PackageManager packageManager;

    public CalculatorActionView(Context context) {
        super(context);
        init(context);
    }

    public CalculatorActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalculatorActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added because context may not be an Activity; starting an activity
     * from a non-Activity context without it throws.
     */
    final void openSettings() {
        Intent intent = new Intent(this.context, ChooseCalculatorSettings.class);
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
        // The launch is chained to the end of both animations: the fade-out's end starts the
        // fade-in, and the fade-in's end does the launch. Each tap sets these listeners again on
        // the same two animation objects, replacing the previous ones.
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
                            // An empty string means no calculator was chosen. A stored package
                            // that has no launch intent, such as one no longer installed, starts
                            // nothing and raises no error.
                            String calculatorPackage = settings.getString("calculator_application", "");
                            if (!calculatorPackage.equals("")) {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage(calculatorPackage);
                                if (launchIntent != null)
                                    context.startActivity(launchIntent);
                            } else {
                                // With no choice stored, an implicit ACTION_MAIN intent with
                                // CATEGORY_APP_CALCULATOR lets the system pick a calculator. If
                                // nothing matches, startActivity throws ActivityNotFoundException
                                // and the catch below runs.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_APP_CALCULATOR);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        } catch (Throwable e) {
                            // Fallback path: the preference is read again. An empty value opens
                            // the settings screen; otherwise the stored package is tried once
                            // more. Any further failure ends in the "application not found" toast.
                            try {
                                String calculatorPackage = settings.getString("calculator_application", "");
                                if (calculatorPackage.equals("")) {
                                    openSettings();
                                } else {
                                    Intent launchIntent = packageManager.getLaunchIntentForPackage(calculatorPackage);
                                    if (launchIntent != null)
                                        context.startActivity(launchIntent);
                                }
                            } catch (Throwable thr) {
                                Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
                            }
                        }
                        // Sits after both catch blocks, so it runs whether or not a launch
                        // succeeded.
                        if (getOnStartActivityListener() != null)
                            getOnStartActivityListener().onStartActivity();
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
