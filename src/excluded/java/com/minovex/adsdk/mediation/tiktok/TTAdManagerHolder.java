/*
 * Initializes the TikTok ad SDK behind a static flag and hands out its TTAdManager afterwards. The
 * first init builds a TTAdConfig from the app id and passes it to TTAdSdk.init, and later calls
 * skip that step. get relies on this order: it throws until init has set the flag.
 */
package com.minovex.adsdk.mediation.tiktok;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.minovex.adsdk.common.BaseMinovexAd;

public class TTAdManagerHolder {

    private static boolean sInit;

    /**
     * Throws a RuntimeException instead of returning a manager before init has run.
     */
    public static TTAdManager get() {
        if (!sInit) {
            throw new RuntimeException("TTAdSdk is not init, please check.");
        }
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context, String appid) {
        doInit(context, appid);
    }

    private static void doInit(Context context, String appid) {
        if (!sInit) {
            TTAdSdk.init(context, buildConfig(context, appid));
            // The flag is set only after TTAdSdk.init returns, so an init that throws leaves it
            // false and a later call tries again.
            sInit = true;
        }
    }

    private static TTAdConfig buildConfig(Context context, String appid) {
        return new TTAdConfig.Builder()
                .appId(appid)
                .useTextureView(true) //Use TextureView for video playback
                .appName("minovex")
                .titleBarTheme(1)
                .allowShowPageWhenScreenLock(false)
                .debug(!BaseMinovexAd.isRelease())
                .supportMultiProcess(false)
                .coppa(0)
                .build();
    }

}
