/*
 * A tap-to-screenshot icon: a click records the tap and notifies the inherited start-activity
 * listener, and the launch of CaptureScreenActivity waits until the view is detached from its
 * window, then runs 200 ms later on the view's own Handler. The clicked flag links the two events
 * and is reset on every attach, so only a click made during the current attachment triggers a
 * launch.
 */
package com.solteno.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.Qualavio.controlcenter.R;
import com.solteno.activity.CaptureScreenActivity;
import com.solteno.customui.ImageViewClickAnimation;

import unnamed.ScreenshotController;

public class ScreenshotActionView extends ImageViewClickAnimation implements View.OnClickListener {
    private String tag = "ScreenshotActionView";

    private ScreenshotController controller;

    private boolean clicked = false;
    private Handler launchHandler = new Handler();

    public ScreenshotActionView(Context context) {
        super(context);
        init(context);
    }

    public ScreenshotActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScreenshotActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        controller = new ScreenshotController(context);
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing here stops a click from an earlier showing from launching the capture screen
        // when this showing ends without a tap.
        clicked = false;
    }

    @Override
    public void onClick(View v) {
        clicked = true;
        if (getOnStartActivityListener() != null) {
            getOnStartActivityListener().onStartActivity();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (clicked && launchHandler != null) {
            // Drops any launch still pending from an earlier detach, so at most one is queued on
            // this handler.
            launchHandler.removeCallbacksAndMessages(null);
            // Open the capture screen shortly after this view has left the window
            launchHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (controller != null) {
                                ScreenshotController screenshotController = controller;
                                // Below API 21 nothing is started and no toast is shown.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    try {
                                        Intent intent = new Intent(screenshotController.context, CaptureScreenActivity.class);
                                        // Needed because startActivity is called on the
                                        // controller's context, which may not be an Activity.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        screenshotController.context.startActivity(intent);
                                    } catch (Throwable t) {
                                        // Any failure to start the activity, such as it not
                                        // resolving, becomes a short toast instead of a crash.
                                        Toast.makeText(screenshotController.context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    },
                    200L);
        }
    }
}
