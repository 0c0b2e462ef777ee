package com.swrve.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Swrve engagement service's Unity SDK: it only logs that it was initialised.
 */
public class SwrveUnityCommon {
    public static void onCreate(Context context) {
        Log.i("Swrve", "SwrveUnityCommon.onCreate " + context.getClass().getName());
    }
}
