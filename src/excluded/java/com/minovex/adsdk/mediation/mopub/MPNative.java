/*
 * Holds one ad unit's MoPub native loader together with the view binder and renderer from its
 * latest load. destroy releases the loader and drops the binder and renderer together.
 */
package com.minovex.adsdk.mediation.mopub;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

public class MPNative {

    ViewBinder viewBinder;
    MoPubStaticNativeAdRenderer nativeAdRenderer;
    MoPubNative moPubNative;
    int layoutId;

    public MPNative(MoPubNative moPubNative) {
        this.moPubNative = moPubNative;
    }

    void destroy() {
        if (moPubNative != null) {
            moPubNative.destroy();
        }
        viewBinder = null;
        nativeAdRenderer = null;
    }
}
