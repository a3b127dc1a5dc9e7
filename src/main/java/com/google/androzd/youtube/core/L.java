/*
 * Static logging helpers that write every message to android.util.Log under the tag YouTube, at
 * debug, verbose, warning and error levels; the private constructor keeps the class from being
 * instantiated.
 */
package com.google.androzd.youtube.core;

import android.util.Log;

/**
 * The app's logger: every line goes to android.util.Log under one tag.
 */
public final class L {
    private static final String TAG = "YouTube";

    private L() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    /**
     * The throwable's string form serves as the message, so the log line shows its class and
     * message before the stack trace.
     */
    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /**
     * Logs the calling method, as Class.method.
     */
    public static void t() {
        // Element 0 of the new Throwable's trace is t itself, so element 1 is the method that
        // called t.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
    }
}
