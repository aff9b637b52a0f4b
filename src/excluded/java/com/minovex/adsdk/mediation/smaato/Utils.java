/*
 * Static helpers for the Smaato adapter. One writes privacy consent keys to the app's default
 * SharedPreferences once. Another maps framework banner heights to Smaato sizes, and a third turns
 * Smaato error enums into framework AdError values.
 */
package com.minovex.adsdk.mediation.smaato;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.LifecycleManager;
import com.minovex.adsdk.common.util.AdError;
import com.smaato.sdk.banner.ad.BannerAdSize;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.rewarded.RewardedError;

public class Utils {

    /**
     * Static, so it spans every adapter call in the process.
     */
    private static boolean mHaveSetGdpr;

    public static void setGDPR() {
        try {
            if (mHaveSetGdpr) {
                return;
            }
            // The flag is set before the write, so if the write throws and is swallowed below, it
            // is not attempted again.
            mHaveSetGdpr = true;
            // The application comes from LifecycleManager, and apply() commits the edits
            // asynchronously.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LifecycleManager.getInstance().getApplication()).edit();
            editor.putString("IABUSPrivacy_String", "1YNN"); // usprivacy
            editor.putString("IABConsent_ConsentString", "1"); // GDPR
            editor.apply();
        } catch (Exception ignored) {

        }
    }

    public static BannerAdSize getBannerSize(BannerSize bannerSize) {
        // Also the fallback for any BannerSize not listed below. A null bannerSize throws
        // NullPointerException at the switch.
        BannerAdSize adSize = BannerAdSize.XX_LARGE_320x50;
        switch (bannerSize) {
            case HEIGHT_SMALL:
                adSize = BannerAdSize.XX_LARGE_320x50;
                break;
            case HEIGHT_MEDIUM:
                adSize = BannerAdSize.LEADERBOARD_728x90;
                break;
            case HEIGHT_LARGE:
                adSize = BannerAdSize.MEDIUM_RECTANGLE_300x250;
                break;
        }
        return adSize;
    }

    /**
     * Takes Object so one method serves all three enum types, compared by identity. For example,
     * BannerError.NETWORK_ERROR gives NetwrokError, and null gives a load failure tagged unknown.
     */
    public static AdError convertAdError(Object error) {
        if (error == null) {
            return AdError.AdLoadFail.extra("Smaato:unknown");
        }
        if (error == RewardedError.NO_AD_AVAILABLE || error == BannerError.NO_AD_AVAILABLE || error == InterstitialError.NO_AD_AVAILABLE) {
            return AdError.NoFill;
        } else if (error == RewardedError.NETWORK_ERROR || error == BannerError.NETWORK_ERROR || error == InterstitialError.NETWORK_ERROR) {
            return AdError.NetwrokError;
        } else {
            return AdError.AdLoadFail.extra("Smaato:error=" + error.toString());
        }
    }
}
