package com.fyber.mediation.facebook.rv;

import android.util.Log;

/**
 * Stand-in for the Fyber ad SDK's rewarded video adapter: it only keeps whether a video plays.
 */
public class FacebookRewardedVideoAdapter {
    private boolean adPlaying;

    public void onRewardedVideoStarted() {
        adPlaying = true;
    }

    public boolean isAdPlaying() {
        return adPlaying;
    }

    public void onRewardedVideoClosed() {
        adPlaying = false;
        Log.i("Fyber", "Rewarded video closed");
    }
}
