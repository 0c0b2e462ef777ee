package com.fyber.mediation.facebook;

import com.fyber.mediation.facebook.interstitial.FacebookInterstitialMediationAdapter;
import com.fyber.mediation.facebook.rv.FacebookRewardedVideoAdapter;

/**
 * Stand-in for the Fyber ad SDK's Facebook mediation adapter: it holds one adapter per ad format.
 */
public class FacebookMediationAdapter {
    private final FacebookRewardedVideoAdapter videoAdapter = new FacebookRewardedVideoAdapter();
    private final FacebookInterstitialMediationAdapter interstitialAdapter = new FacebookInterstitialMediationAdapter();

    public FacebookRewardedVideoAdapter getVideoMediationAdapter() {
        return videoAdapter;
    }

    public FacebookInterstitialMediationAdapter getInterstitialMediationAdapter() {
        return interstitialAdapter;
    }
}
