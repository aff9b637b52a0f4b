/*
 * Each add formats one line as time, level/tag and message and appends it to a shared buffer that
 * getAllLog returns whole; add returns early while no context is set.
 */
package com.minovex.adsdk.common.util;

import com.minovex.adsdk.AdSdkConfig;
import com.minovex.adsdk.common.BaseMinovexAd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the SDK's log lines in memory while log to txt is on, for AdLogActivity.
 */
public class LogTxtUtil {

    private static final StringBuilder sAllLog = new StringBuilder();

    static void add(String level, String tag, String msg) {
        if (BaseMinovexAd.getContext() == null || !AdSdkConfig.isLogToTxt(BaseMinovexAd.getContext())) {
            return;
        }
        // A new SimpleDateFormat on each call, as its instances must not be shared across threads
        // without a lock.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (sAllLog) {
            sAllLog.append(time).append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        }
    }

    public static String getAllLog() {
        synchronized (sAllLog) {
            return sAllLog.toString();
        }
    }
}
