/*
 * Watches activity lifecycle events and steps in when an Audience Network ad activity is destroyed
 * while an ad is still marked as playing or showing. In that case it sends a close notification to
 * the rewarded video adapter or a dismiss notification to the interstitial adapter, both taken
 * from the mediation adapter at construction. Only the destroy callback acts; the other callbacks
 * are empty.
 */
package com.fyber.mediation.facebook.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.ads.AudienceNetworkActivity;
import com.fyber.mediation.facebook.FacebookMediationAdapter;
import com.fyber.mediation.facebook.interstitial.FacebookInterstitialMediationAdapter;
import com.fyber.mediation.facebook.rv.FacebookRewardedVideoAdapter;
import com.fyber.utils.FyberLogger;

public class FacebookActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final static String TAG = FacebookActivityLifecycleCallbacks.class.getSimpleName();

    private FacebookRewardedVideoAdapter rewardedVideoAdapter;
    private FacebookInterstitialMediationAdapter interstitialAdapter;

    /**
     * Reads the sub-adapters once. If a getter returns null at this point, that ad type is never
     * notified, even if an adapter appears later.
     */
    public FacebookActivityLifecycleCallbacks(FacebookMediationAdapter mediationAdapter) {
        if (mediationAdapter.getVideoMediationAdapter() != null){
            rewardedVideoAdapter = mediationAdapter.getVideoMediationAdapter();
        }

        if (mediationAdapter.getInterstitialMediationAdapter() != null){
            interstitialAdapter = mediationAdapter.getInterstitialMediationAdapter();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        //no impl
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //no impl
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //no impl
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //no impl
    }

    @Override
    public void onActivityStopped(Activity activity) {
        //no impl
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //no impl
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only Audience Network activities count, so destroying any other activity never sends a
        // notification.
        if(activity instanceof AudienceNetworkActivity) {
            if(rewardedVideoAdapter != null && rewardedVideoAdapter.isAdPlaying()){
                FyberLogger.w(TAG, "AudienceNetworkActivity destroyed prematurely. Sending ad close notification.");
                rewardedVideoAdapter.onRewardedVideoClosed();
            }

            // This check is independent of the rewarded video check, so one destroy can notify
            // both adapters if each reports an active ad.
            if(interstitialAdapter != null && interstitialAdapter.isAdShowing()){
                FyberLogger.w(TAG, "AudienceNetworkActivity destroyed prematurely. Sending ad close notification.");
                // Null is passed because no ad object is available in this callback.
                interstitialAdapter.onInterstitialDismissed(null);
            }
        }
    }
}
