package com.fyber.mediation.facebook.interstitial;

import android.util.Log;

/**
 * Stand-in for the Fyber ad SDK's interstitial adapter: it only keeps whether an ad shows.
 */
public class FacebookInterstitialMediationAdapter {
    private boolean adShowing;

    public void onInterstitialDisplayed(Object ad) {
        adShowing = true;
    }

    public boolean isAdShowing() {
        return adShowing;
    }

    public void onInterstitialDismissed(Object ad) {
        adShowing = false;
        Log.i("Fyber", "Interstitial dismissed");
    }
}
