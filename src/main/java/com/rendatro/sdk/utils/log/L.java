/*
 * Wrappers around android.util.Log that write only while the static isDebug flag is true.
 * Otherwise they do nothing.
 */
package com.rendatro.sdk.utils.log;

import android.util.Log;

/**
 * Logging that is on only while isDebug is set.
 */
public class L {

    /**
     * Public and mutable, and false by default, so nothing is logged until the app sets it.
     */
    public static boolean isDebug = false;

    public static void i(String tag, String msg) {
        if (isDebug) {
            // String.valueOf turns a null msg into the text "null".
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
