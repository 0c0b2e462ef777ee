package com.fyber.utils;

import android.util.Log;

/**
 * Stand-in for the Fyber ad SDK's logger: it writes to the platform log.
 */
public class FyberLogger {
    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
