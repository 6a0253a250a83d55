/*
 * A panel of six buttons for choosing the screen timeout. A tap passes the button's option index
 * to ScreenTimeoutController and then tells the finished listener. Each time the panel becomes
 * visible, all buttons are reset to white and the one matching the current timeout in milliseconds
 * turns red, so the highlight follows the saved value.
 */
package com.solteno.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.Qualavio.controlcenter.R;

import unnamed.ScreenTimeoutController;
import unnamed.ZoomLayout;

public class ScreenTimeOutLayout extends ZoomLayout implements View.OnClickListener {

    private ScreenTimeoutController timeoutSetting;
    private Button timeOut15sButton;
    private Button timeOut30sButton;
    private Button timeOut1mButton;
    private Button timeOut2mButton;
    private Button timeOut10mButton;
    private Button timeOut30mButton;
    /**
     * Optional. When null, taps still change the timeout but no callback is made.
     */
    private OnTimeoutFinishedListener finishedListener;

    public ScreenTimeOutLayout(Context context) {
        super(context);
        init(context);
    }

    public ScreenTimeOutLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The inflated layout must contain all six button ids, because a listener is set on each and a
     * missing one would throw here.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.screen_time_out_layout, this, true);
        timeoutSetting = new ScreenTimeoutController(context);
        timeOut15sButton = findViewById(R.id.time_out_15s);
        timeOut30sButton = findViewById(R.id.time_out_30s);
        timeOut1mButton = findViewById(R.id.time_out_1m);
        timeOut2mButton = findViewById(R.id.time_out_2m);
        timeOut10mButton = findViewById(R.id.time_out_10m);
        timeOut30mButton = findViewById(R.id.time_out_30m);

        timeOut15sButton.setOnClickListener(this);
        timeOut30sButton.setOnClickListener(this);
        timeOut1mButton.setOnClickListener(this);
        timeOut2mButton.setOnClickListener(this);
        timeOut10mButton.setOnClickListener(this);
        timeOut30mButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // setTimeout takes the index of the chosen option, from 15s (0) to 30m (5)
            switch (view.getId()) {
                case R.id.time_out_15s:
                    timeoutSetting.setTimeout(0);
                    break;
                case R.id.time_out_30s:
                    timeoutSetting.setTimeout(1);
                    break;
                case R.id.time_out_1m:
                    timeoutSetting.setTimeout(2);
                    break;
                case R.id.time_out_2m:
                    timeoutSetting.setTimeout(3);
                    break;
                case R.id.time_out_10m:
                    timeoutSetting.setTimeout(4);
                    break;
                case R.id.time_out_30m:
                    timeoutSetting.setTimeout(5);
                    break;
            }
            // The listener is told after any tap on a non-null view, even one whose id matches
            // none of the cases and so sets nothing.
            if (finishedListener != null) {
                finishedListener.onFinished();
            }
        }
    }

    /**
     * Runs for visibility changes of this view or an ancestor; only a change to VISIBLE refreshes
     * the colors.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == VISIBLE) {
            timeOut15sButton.setTextColor(Color.WHITE);
            timeOut30sButton.setTextColor(Color.WHITE);
            timeOut1mButton.setTextColor(Color.WHITE);
            timeOut2mButton.setTextColor(Color.WHITE);
            timeOut10mButton.setTextColor(Color.WHITE);
            timeOut30mButton.setTextColor(Color.WHITE);
            Button button;
            // getTimeout returns the current timeout in milliseconds
            switch (timeoutSetting.getTimeout()) {
                case 15000:
                    button = timeOut15sButton;
                    break;
                case 30000:
                    button = timeOut30sButton;
                    break;
                case 60000:
                    button = timeOut1mButton;
                    break;
                case 120000:
                    button = timeOut2mButton;
                    break;
                case 600000:
                    button = timeOut10mButton;
                    break;
                case 1800000:
                    button = timeOut30mButton;
                    break;
                // Any value outside the six, such as 300000 (five minutes), highlights the 30s
                // button.
                default:
                    button = timeOut30sButton;
                    break;
            }
            // Exactly one button ends up red, because all six were set to white first.
            button.setTextColor(Color.RED);
        }
        // The parent's handler runs after the colors are updated.
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Replaces any earlier listener; passing null stops the callbacks.
     */
    public void setOnFinishedSetTimeoutListener(OnTimeoutFinishedListener listener) {
        finishedListener = listener;
    }

    public interface OnTimeoutFinishedListener {
        void onFinished();
    }
}
