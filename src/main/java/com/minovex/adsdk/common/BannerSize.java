/*
 * Banner heights that load passes on to an adapter's doLoadBannerAd.
 */
package com.minovex.adsdk.common;

public enum BannerSize {
    HEIGHT_SMALL, HEIGHT_SMALL_60, HEIGHT_MEDIUM, HEIGHT_LARGE
}
