package com.swrve.unity.firebase;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Swrve engagement service's Firebase activity: it only logs each intent it is
 * handed.
 */
public class MainActivity {
    public static void processIntent(Context context, Intent intent) {
        Log.i("Swrve", "MainActivity.processIntent " + intent);
    }
}
