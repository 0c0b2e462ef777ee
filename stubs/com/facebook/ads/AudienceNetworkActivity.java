package com.facebook.ads;

import android.app.Activity;

/**
 * Stand-in for the Audience Network ad SDK's activity that shows a full-screen ad. It shows
 * nothing.
 */
public class AudienceNetworkActivity extends Activity {
}
