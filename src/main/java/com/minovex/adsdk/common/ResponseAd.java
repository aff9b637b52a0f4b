package com.minovex.adsdk.common;

import android.os.SystemClock;

/**
 * A loaded ad as its network returned it, kept until it is shown or expires.
 */
public class ResponseAd {

    public static final long EXPIRE_MILLIS = 60 * 60 * 1000;

    private final RequestAd mRequestAd;
    private final Object mAd;
    private final long mLoadTime = SystemClock.elapsedRealtime();

    public ResponseAd(RequestAd requestAd, Object ad) {
        mRequestAd = requestAd;
        mAd = ad;
    }

    public RequestAd getRequestAd() {
        return mRequestAd;
    }

    public Object getAd() {
        return mAd;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - mLoadTime > EXPIRE_MILLIS;
    }
}
