package com.minovex.adsdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.minovex.adsdk.AdSdkConfig;

/**
 * The SDK's flags as they are in force: an override "1" or "0" from AdDebugActivity wins over the
 * AdSdkConfig value, and "" (or no context yet) means none.
 */
public class BaseMinovexAd {

    protected static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isDebug() {
        return isOn("test_debug_key", AdSdkConfig.isDebug);
    }

    public static boolean isRelease() {
        return isOn("test_show_log_key", AdSdkConfig.isRelease);
    }

    public static boolean isOnline() {
        return isOn("test_ad_test_mode_key", AdSdkConfig.isOnline);
    }

    public static boolean isShowLog() {
        return isDebug() || !isRelease();
    }

    private static boolean isOn(String key, boolean codeValue) {
        String value = sContext == null ? "" : SharedPreferencesUtils.getString(sContext, key, "");
        return TextUtils.isEmpty(value) ? codeValue : TextUtils.equals("1", value);
    }
}
