// Stand-in for the Google Mobile Ads SDK (not served here): no ad ever loads, so isLoaded() stays
// false, show() does nothing and the listener is never called, as when no ad arrives.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
