/*
 * Checks that the lifecycle callbacks close both a playing rewarded video and a showing
 * interstitial when an AudienceNetworkActivity is destroyed. It also checks that destroying any
 * other activity leaves both ads untouched.
 */
package com.fyber.mediation.facebook.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.ads.AudienceNetworkActivity;
import com.fyber.mediation.facebook.FacebookMediationAdapter;
import com.fyber.mediation.facebook.interstitial.FacebookInterstitialMediationAdapter;
import com.fyber.mediation.facebook.rv.FacebookRewardedVideoAdapter;
import com.pelleria.PelleRiaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookActivityLifecycleCallbacksTest {

    @Test
    public void adActivityDestroyedEarlyClosesTheShowingAds() {
        FacebookMediationAdapter mediationAdapter = new FacebookMediationAdapter();
        FacebookRewardedVideoAdapter video = mediationAdapter.getVideoMediationAdapter();
        FacebookInterstitialMediationAdapter interstitial = mediationAdapter.getInterstitialMediationAdapter();
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new FacebookActivityLifecycleCallbacks(mediationAdapter));

        video.onRewardedVideoStarted();
        interstitial.onInterstitialDisplayed(null);
        // Destroying the game's own activity must not count as the ad closing, so both adapters
        // still report that their ad is showing.
        Robolectric.buildActivity(PelleRiaActivity.class).setup().destroy();
        assertTrue(video.isAdPlaying());
        assertTrue(interstitial.isAdShowing());

        // Destroying the ad activity ends both states at once, the video's and the interstitial's.
        Robolectric.buildActivity(AudienceNetworkActivity.class).setup().destroy();
        assertFalse(video.isAdPlaying());
        assertFalse(interstitial.isAdShowing());
    }
}
