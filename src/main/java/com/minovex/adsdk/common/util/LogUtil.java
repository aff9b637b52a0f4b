package com.minovex.adsdk.common.util;

import android.util.Log;

import com.minovex.adsdk.common.BaseMinovexAd;

/**
 * The SDK's log: lines go to logcat while the SDK shows its log, and to LogTxtUtil while log to
 * txt is on.
 */
public class LogUtil {

    public static boolean isShowLog() {
        return BaseMinovexAd.isShowLog();
    }

    public static void i(String tag, String msg) {
        if (isShowLog()) {
            Log.i(tag, msg);
        }
        LogTxtUtil.add("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isShowLog()) {
            Log.w(tag, msg);
        }
        LogTxtUtil.add("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isShowLog()) {
            Log.e(tag, msg);
        }
        LogTxtUtil.add("E", tag, msg);
    }
}
