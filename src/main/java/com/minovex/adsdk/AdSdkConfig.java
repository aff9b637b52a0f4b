package com.minovex.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.minovex.adsdk.common.SharedPreferencesUtils;

/**
 * The flags as the code gives them: these defaults, then what the game hands to
 * AdApi.Builder.isDebug and MinovexAd.init. An override stored by AdDebugActivity wins over them
 * (see BaseMinovexAd).
 */
public class AdSdkConfig {

    public static boolean isDebug = false;
    public static boolean isRelease = true;
    public static boolean isOnline = true;

    /**
     * Only the override turns it on; there is no compiled value.
     */
    public static boolean isLogToTxt(Context context) {
        return TextUtils.equals("1", SharedPreferencesUtils.getString(context, "test_ad_log_to_txt_key", ""));
    }
}
