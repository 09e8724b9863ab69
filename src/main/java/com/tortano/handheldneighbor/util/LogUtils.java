/*
 * Writes debug messages at error level under a fixed tag while debugEnabled is true;
 * logWithObjectTag prefixes the caller's class name.
 */
package com.tortano.handheldneighbor.util;

import android.util.Log;

public class LogUtils {
    public static boolean debugEnabled = true;

    public static void logWithObjectTag(Object object, String msg) {
        if (debugEnabled) {
            Log.e("Kovan:", object.getClass().getName() + "\t" + msg);
        }
    }

    public static void log(String msg) {
        if (debugEnabled) {
            Log.e("Kovan", msg);
        }
    }
}
