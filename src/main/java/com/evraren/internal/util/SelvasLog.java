/*
 * Wraps android.util.Log so that each message gets a fixed bracketed prefix and is written only
 * while debug mode is on. The static flag starts false, so nothing is logged until
 * setDebugMode(true) is called, and getDebugMode reports it.
 */
package com.evraren.internal.util;

import android.util.Log;

public class SelvasLog {
    private static String PREFIX = "[Evraren]";
    
    private static boolean isDebug;

    public static boolean getDebugMode() {
        return isDebug;
    }

    public static void setDebugMode(boolean isDebugMode){
        isDebug = isDebugMode;
    }

    public static void v(String tag, String message) {
        if (isDebug) {
            Log.v(tag, PREFIX + message);
        }
    }

    public static void d(String tag, String message) {
        if (isDebug) {
            Log.d(tag, PREFIX + message);
        }
    }

    public static void i(String tag, String message) {
        if (isDebug) {
            Log.i(tag, PREFIX + message);
        }
    }

    public static void w(String tag, String message) {
        if (isDebug) {
            Log.w(tag, PREFIX + message);
        }
    }

    public static void e(String tag, String message) {
        if (isDebug) {
            Log.e(tag, PREFIX + message);
        }
    }

    /**
     * Passes the throwable through so that Log.e appends its stack trace.
     */
    public static void e(String tag, String message, Throwable t) {
        if (isDebug) {
            Log.e(tag, PREFIX + message, t);
        }
    }
}
