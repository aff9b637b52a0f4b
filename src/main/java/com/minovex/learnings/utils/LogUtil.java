package com.minovex.learnings.utils;

import android.util.Log;

import com.minovex.learnings.Learnings;

/**
 * The SDK's log lines, written only while Learnings.setDebug(true) is on.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        if (Learnings.sIsDebug) {
            Log.i(tag, msg);
        }
    }
}
