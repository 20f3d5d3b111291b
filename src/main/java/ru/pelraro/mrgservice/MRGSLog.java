/*
 * Sends every library message to the log under one tag, verbose for tracing and error with the
 * stack trace.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The library's logging, over android.util.Log under one tag.
 */
public class MRGSLog {
    public static final String LOG_TAG = "MRGService";

    public static void v(String message) {
        Log.v(LOG_TAG, message);
    }

    /**
     * Verbose output that may carry an app's private values (channel names, payloads).
     */
    public static void vp(String message) {
        Log.v(LOG_TAG, message);
    }

    public static void error(Throwable tr) {
        Log.e(LOG_TAG, tr.getMessage(), tr);
    }

    /**
     * Logs the name of the method that calls it.
     */
    public static void function() {
        // Index 0 is getStackTrace itself and 1 is this method, so 2 is its caller.
        Log.v(LOG_TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
    }
}
