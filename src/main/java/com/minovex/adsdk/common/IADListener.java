package com.minovex.adsdk.common;

import com.minovex.adsdk.common.util.AdError;

/**
 * A placement's ad events. Every method is a no-op, so a listener overrides only what it needs.
 */
public class IADListener {

    public void onADLoaded(String placementId) {
    }

    public void onADShow(String placementId) {
    }

    public void onADClose(String placementId) {
    }

    public void onADClick(String placementId) {
    }

    public void onError(String placementId, AdError error) {
    }

    public void onADTimeOut(String placementId) {
    }

    public void onRewardedVideoCompleted(String placementId) {
    }

    public void onADGroupLoaded(String placementId) {
    }
}
