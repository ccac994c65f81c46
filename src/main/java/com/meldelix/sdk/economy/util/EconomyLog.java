/*
 * Each call goes to the core Log only while the volatile flag is on; it starts on and can be
 * switched from any thread.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.core.util.Log;

/**
 * The economy's log, on the SDK's log; it can be switched off.
 */
public class EconomyLog {
    /**
     * Volatile, so a switch made on one thread is seen by loggers on others.
     */
    private static volatile boolean sEnabled = true;

    public static void enableLogging() {
        sEnabled = true;
    }

    public static void disableLogging() {
        sEnabled = false;
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnabled) {
            Log.e(tag, msg);
        }
    }

    /**
     * The throwable is passed on so its stack trace is logged too.
     */
    public static void e(String tag, String msg, Throwable t) {
        if (sEnabled) {
            Log.e(tag, msg, t);
        }
    }
}
