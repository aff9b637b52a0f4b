/*
 * Static helpers for the MoPub adapter: they map the mediation layer's banner sizes and MoPub
 * error codes to their counterparts and read optional settings from an extras map. Each extras
 * reader checks for its key and casts inside a try block. When the key is missing, the value is
 * empty or the cast fails, it returns null or an empty string instead.
 */
package com.minovex.adsdk.mediation.mopub;

import android.text.TextUtils;

import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.NativeErrorCode;

import java.util.Map;

public class Utils {

    private static final String TAG = "ADSDK_Adapter.Mopub";
    public static final String MEDIATION_ID = "mopub_mediations_appid";
    public static final String MEDIATION = "mediations";
    public static final String FB_PLACEMENTS_ID = "facebook_placementsid";

    public static MoPubView.MoPubAdSize getAdSize(BannerSize bannerSize) {
        // HEIGHT_50 is the default, so any banner size not listed in the switch gets the 50-high
        // size.
        MoPubView.MoPubAdSize adSize = MoPubView.MoPubAdSize.HEIGHT_50;
        switch (bannerSize) {
            case HEIGHT_SMALL:
                adSize = MoPubView.MoPubAdSize.HEIGHT_50;
                break;
            case HEIGHT_MEDIUM:
                adSize = MoPubView.MoPubAdSize.HEIGHT_90;
                break;
            case HEIGHT_LARGE:
                adSize = MoPubView.MoPubAdSize.HEIGHT_250;
                break;
        }

        return adSize;
    }

    /**
     * Returns the map under MEDIATION_ID only when it is present and non-empty, and null
     * otherwise. A value that is not a Map fails the cast and is logged. Because the cast is
     * unchecked, the key and value types are not verified here.
     */
    public static Map<String, String> getAppidMap(Map<String, Object> extras) {
        if (extras != null && extras.containsKey(MEDIATION_ID)) {
            try {
                Map<String, String> map = (Map<String, String>) extras.get(MEDIATION_ID);
                if (map != null && !map.isEmpty()) {
                    return map;
                }
            } catch (Throwable e) {
                LogUtil.e(TAG, "getAppidMap extras fail", e);
            }
        }

        return null;
    }

    public static String getMediationsString(Map<String, Object> extras) {
        if (extras != null && extras.containsKey(MEDIATION)) {
            try {
                // A value that is not a String fails the cast and is logged. A missing or empty
                // value gives "", never null.
                String mediations = (String) extras.get(MEDIATION);
                if (!TextUtils.isEmpty(mediations)) {
                    return mediations;
                }
            } catch (Throwable e) {
                LogUtil.e(TAG, "getMediationsMap  fail", e);
            }
        }

        return "";
    }

    /**
     * Follows the same rules as getMediationsString, for the FB_PLACEMENTS_ID key.
     */
    public static String getFbPlacementsId(Map<String, Object> extras) {
        if (extras != null && extras.containsKey(FB_PLACEMENTS_ID)) {
            try {
                String fbPlacementsId = (String) extras.get(FB_PLACEMENTS_ID);
                if (!TextUtils.isEmpty(fbPlacementsId)) {
                    return fbPlacementsId;
                }
            } catch (Throwable e) {
                LogUtil.e(TAG, "getMediationsMap  fail", e);
            }
        }

        return "";
    }

    /**
     * This is a plain substring test: mediations "admob,facebook" enables platform "facebook", and
     * "all" anywhere in the string enables every platform. mediations must not be null, and
     * getMediationsString never returns null, so its result can be passed in directly.
     */
    public static boolean usePlatformMediation(String mediations, String platform) {
        return mediations.contains(platform) || mediations.contains("all");
    }


    public static void setMediationThirdNetwork(SdkConfiguration.Builder builder, Map<String, Object> extras) {
    }

    /**
     * Both no-fill codes give NoFill, WARMUP gives AdIsLoading and NETWORK_TIMEOUT gives
     * NetwrokError. Any other code gives AdLoadFail carrying "mopub:" followed by the code's
     * toString text, and null gives AdLoadFail with "unknown".
     */
    public static AdError convertAdError(MoPubErrorCode errorCode) {
        if (errorCode == null) {
            return AdError.AdLoadFail.extra("unknown");
        }
        if (errorCode == MoPubErrorCode.NO_FILL || (errorCode == MoPubErrorCode.NETWORK_NO_FILL)) {
            return AdError.NoFill;
        } else if (errorCode == MoPubErrorCode.WARMUP) {
            return AdError.AdIsLoading;
        } else if (errorCode == MoPubErrorCode.NETWORK_TIMEOUT) {
            return AdError.NetwrokError;
        } else {
            return AdError.AdLoadFail.extra("mopub:" + errorCode.toString());
        }
    }

    /**
     * Native codes are only split into no-fill and everything else. Any other code gives
     * AdLoadFail with "mopub:error" directly followed by the code's text, with no separator.
     */
    public static AdError convertAdError(NativeErrorCode errorCode) {
        if (errorCode == null) {
            return AdError.AdLoadFail.extra("unknown");
        }

        if (errorCode == NativeErrorCode.NETWORK_NO_FILL) {
            return AdError.NoFill;
        } else {
            return AdError.AdLoadFail.extra("mopub:error" + errorCode);
        }
    }
}
