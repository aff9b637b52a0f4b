/*
 * Writes info-level lines under one fixed tag, with no debug switch.
 */
package com.minovex.push.util;

import android.util.Log;

public class PushLog {

    private static final String TAG = "MinovexPush";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
