/*
 * Static helpers forward messages to android.util.Log, dropping those below the minimum level or
 * when disabled.
 */
package com.netease.insightar.utils;

import android.util.Log;

public class ArLog {
    private static final String TAG = ArLog.class.getSimpleName();

    /**
     * VERBOSE is the lowest level, so every call passes by default.
     */
    private static int level = Log.VERBOSE;
    private static boolean enabled = true;

    public static void logInfo(String TAG, String msg) {
        if (enabled && Log.INFO >= level) {
            Log.i(TAG, "-ar- " + msg);
        }
    }

    /**
     * Unlike info and warning, errors ignore the enabled flag.
     */
    public static void logError(String TAG, String msg) {
        if (Log.ERROR >= level) {
            Log.e(TAG, msg);
        }
    }

    public static void logWarning(String TAG, String msg) {
        if (enabled && Log.WARN >= level) {
            Log.w(TAG, msg);
        }
    }
}
