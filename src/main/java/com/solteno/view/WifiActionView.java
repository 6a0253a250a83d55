/*
 * A Wi-Fi toggle icon that mirrors WifiManager's enabled state in wifiEnabled and in the
 * cross-fade of its image TransitionDrawable. WifiActionToggleTask reads wifiController and
 * wifiEnabled, so callers set the flag to the wanted state before posting it.
 */
package com.solteno.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.solteno.customui.ImageViewClickAnimation;

import unnamed.WifiController;

public class WifiActionView extends ImageViewClickAnimation {
    private String tag = "WifiActionView";

    /**
     * Package-private so WifiActionToggleTask can reach the manager and context.
     */
    WifiController wifiController;

    public TransitionDrawable transition;

    public boolean wifiEnabled = false;

    public WifiActionView(Context context) {
        super(context);
        init(context);
    }

    public WifiActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WifiActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        wifiController = new WifiController(context);
        // Initial snapshot. onAttachedToWindow reads the manager again, as Wi-Fi may change while
        // the panel is hidden.
        wifiEnabled = wifiController.wifiManager.isWifiEnabled();
        transition = (TransitionDrawable) getDrawable();
        transition.setCrossFadeEnabled(true);
    }

    public boolean getState() {
        return wifiEnabled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Treats a missing controller as off; the jump to the matching layer uses zero duration,
        // so no fade plays on attach.
        wifiEnabled = (wifiController != null) && (wifiController.wifiManager.isWifiEnabled());
        if (wifiEnabled) {
            transition.startTransition(0);
        } else {
            transition.resetTransition();
        }
    }

}
