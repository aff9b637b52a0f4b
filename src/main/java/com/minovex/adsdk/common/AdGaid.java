package com.minovex.adsdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minovex.adsdk.common.util.LogUtil;

/**
 * Process-wide holder for the advertising id, read once from AdvertisingIdClient.
 */
public class AdGaid {

    static final String TAG = "ADSDK_AdGaid";

    private volatile String gaid = "";
    private static final AdGaid instance = new AdGaid();

    public static AdGaid getInstance() {
        return instance;
    }

    /**
     * Any failure gives "", and the next call tries again.
     */
    public String getGaid(Context context) {
        if (TextUtils.isEmpty(gaid)) {
            try {
                gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                LogUtil.w(TAG, "getGaid() failed: " + e);
            }
        }
        return gaid;
    }
}
