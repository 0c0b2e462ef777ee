/*
 * Writes info-level messages to the Android log under the Unibill tag, formatting one argument
 * when one is given.
 */
package com.pelmelix.unibill;

import android.util.Log;

public class Logger {
    public static final String UNIBILL_LOG_PREFIX = "Unibill";

    public static void i(String message) { Log.i(UNIBILL_LOG_PREFIX, message); }

    public static void i(String format, String arg) { i(String.format(format, arg)); }
}
