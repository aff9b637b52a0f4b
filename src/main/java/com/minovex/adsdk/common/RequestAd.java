package com.minovex.adsdk.common;

import java.util.UUID;

/**
 * One load of one ad unit for a placement.
 */
public class RequestAd {

    private final String mRequestId = UUID.randomUUID().toString();
    private final String mPlacementId;

    public RequestAd(String placementId) {
        mPlacementId = placementId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public String getPlacementId() {
        return mPlacementId;
    }
}
