/*
 * Connects the TikTok ad SDK to the mediation layer by extending MediationAdapter. Only rewarded
 * video and interstitial (full-screen video) ads are loaded and shown; splash, banner and native
 * requests are answered with AdTypeNotSupport. init hands SDK setup to TikTokAdsdkThread, which
 * stores the TTAdManager and TTAdNative in volatile fields. The load methods need TTAdNative and
 * turn SDK callbacks into notifyLoadSuccess or notifyLoadError, using convertAdError for errors.
 * The show methods cast the ad in the ResponseAd back to its TikTok type and attach a listener
 * that forwards events to the base class notify methods. They then show the ad on the Activity
 * from getActivity.
 */
package com.minovex.adsdk.mediation.tiktok;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.LifecycleManager;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.DeviceUtil;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.Map;

public class TikTokAdapter extends MediationAdapter {

    private static final String TAG = "ADSDK_TikTokAdapter";

    private volatile TTAdManager ttAdManager;

    /**
     * Null until the setup Runnable has created it, and both load methods fail with AdLoadFail
     * while it is null. It is volatile so that the value written by the setup task is seen by the
     * thread that calls load.
     */
    private volatile TTAdNative mTTAdNative;

    /**
     * convertAdError compares SDK error codes against this value to choose AdError.NoFill.
     */
    private static int ERROR_CODE_NOFILL = -3;

    @Override
    public void init(Application application, String appId, IInitListener listener, Map<String, Object> extra) {
        super.init(application, appId, listener, extra);
        initInThread(application, appId);
        // onSuccess is called as soon as the Runnable has been handed to runExecutorService,
        // whether or not the setup inside it has finished. A load that arrives before mTTAdNative
        // is set still fails.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    private void initInThread(Application application, String appId) {
        TikTokAdsdkThread.runExecutorService(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                // TTAdManagerHolder.init must come before get, which throws until the holder's
                // flag is set. A repeated call skips the SDK init but still builds a new
                // TTAdNative.
                TTAdManagerHolder.init(application, appId);
                ttAdManager = TTAdManagerHolder.get();
                // Debug mode is turned on only for non-release builds, which matches the debug
                // flag in the holder's config.
                if (!BaseMinovexAd.isRelease()) {
                    ttAdManager.openDebugMode();
                }
                mTTAdNative = ttAdManager.createAdNative(application);
                LogUtil.i(TAG, "init after ---  cast time = " + (System.currentTimeMillis() - startTime));

            }
        });
    }

    @Override
    public boolean isValid(String adUnitId) {
        // Only the inherited mCacheMaps is checked: the result is false when nothing is stored for
        // the ad unit, and otherwise true while that entry has not expired.
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        return !mCacheMaps.get(adUnitId).isExpired();
    }

    @Override
    public void setConsent(boolean consent) {
        // Consent is only passed to the base class; nothing here forwards it to the TikTok SDK.
        super.setConsent(consent);
    }

    @Override
    public String getPlatform() {
        return Platform.TIKTOK.getName();
    }

    @Override
    public String getPlatformVersion() {
        // The version is read straight from TTAdSdk rather than through TTAdManagerHolder.get, so
        // the holder's not-initialized check does not apply here.
        return TTAdSdk.getAdManager().getSDKVersion();
    }

    @Override
    public String getSDKVersion() {
        return BaseMinovexAd.getVersion();
    }

    @Override
    public void doLoadRewardedVideoAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        // This guard covers the time before the setup task has created mTTAdNative. The listener
        // is called directly, and the method returns without touching the SDK.
        if (mTTAdNative == null) {
            LogUtil.i(TAG, "loadRewardedVideoAd()   init failed ");
            listener.onError(adUnitId, AdError.AdLoadFail.extra("loadRewardedVideoAd()  tiktok :mTTAdNative == null"));
            return;
        }
        // The screen size in dp, truncated to int, is sent as the accepted image size; for
        // example, a 411.4 x 914.3 dp screen gives 411 x 914.
        int imageWidth = (int) DeviceUtil.getScreenWidthDp(getApplicationCtx());
        int imageHeight = (int) DeviceUtil.getScreenHeightDp(getApplicationCtx());
        // The slot asks for an empty reward name and an amount of 1. The reward that comes back
        // through onRewardVerify is only logged, and the reward is reported by ad unit alone.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .setRewardName("")
                .setRewardAmount(1)
                .setUserID("minovex_adsdk")
                .setOrientation(1)
                .build();
        // Only onError and onRewardVideoAdLoad reach the base class; onRewardVideoCached just
        // logs.
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.i(TAG, "onError()  = " + message);
                notifyLoadError(adUnitId, convertAdError(code, message));
            }

            @Override
            public void onRewardVideoCached() {
                LogUtil.i(TAG, "onRewardVideoCached()  rewardVideoAd video cached");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                LogUtil.i(TAG, "onRewardVideoAdLoad() ");
                // doShowRewardedVideoAd expects responseAd.getAd() to be this TTRewardVideoAd and
                // casts it back.
                notifyLoadSuccess(adUnitId, ttRewardVideoAd);
            }
        });
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize size, Adapter.IAdLoadListener listener) {
        LogUtil.w(TAG, "not support splash now");
        // Unlike banner and native, splash reports through the listener argument directly, and
        // only when that listener is non-null, instead of using notifyLoadError.
        if (listener != null) {
            listener.onError(adUnitId, AdError.AdTypeNotSupport);
        }
    }

    @Override
    public void doLoadBannerAd(String adUnitId, RequestAd requestAd, BannerSize size, Adapter.IAdLoadListener listener) {
        LogUtil.w(TAG, "not support banner now");
        // Banner and native go through notifyLoadError and ignore the listener argument.
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadNativeAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        LogUtil.w(TAG, "not support natvie now");
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadInterstitialAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        if (mTTAdNative == null) {
            LogUtil.i(TAG, "loadInterstitialAd()   init failed ");
            listener.onError(adUnitId, AdError.AdLoadFail.extra(" loadInterstitialAd() tiktok :mTTAdNative == null"));
            return;
        }
        int imageWidth = (int) DeviceUtil.getScreenWidthDp(getApplicationCtx());
        int imageHeight = (int) DeviceUtil.getScreenHeightDp(getApplicationCtx());
        AdSlot fullScreenAdSlot = new AdSlot.Builder()
                .setCodeId(adUnitId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(imageWidth, imageHeight)
                .setOrientation(1)
                .build();
        // This follows the rewarded load pattern: errors and the loaded TTFullScreenVideoAd reach
        // the base class, while the cached callback only logs.
        mTTAdNative.loadFullScreenVideoAd(fullScreenAdSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtil.i(TAG, "onError() " + message);
                notifyLoadError(adUnitId, convertAdError(code, message));
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                LogUtil.i(TAG, "loadFullScreenVideoAd() " + adUnitId);
                notifyLoadSuccess(adUnitId, ttFullScreenVideoAd);
            }

            @Override
            public void onFullScreenVideoCached() {
                LogUtil.i(TAG, "onFullScreenVideoCached() ");
            }
        });
    }

    @Override
    protected void doShowRewardedVideoAd(final String adUnitId, ResponseAd responseAd) {
        TTRewardVideoAd ttRewardVideoAd = (TTRewardVideoAd) responseAd.getAd();
        // The listener is attached before showRewardVideoAd is called, so this display's show,
        // click and close events go to notifyAdShow, notifyAdClick and notifyAdClose.
        ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                LogUtil.i(TAG, "onAdShow() rewardVideoAd " + " adUnitId =" + adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdVideoBarClick() {
                LogUtil.i(TAG, "onAdVideoBarClick() " + "  adUnitId =" + adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdClose() {
                LogUtil.i(TAG, "onAdClose() " + "  adUnitId =" + adUnitId);
                notifyAdClose(adUnitId);
            }

            @Override
            public void onVideoComplete() {
                LogUtil.i(TAG, "onVideoComplete() " + "  adUnitId =" + adUnitId);
            }

            @Override
            public void onVideoError() {
                LogUtil.i(TAG, "onVideoError() " + "  adUnitId =" + adUnitId);
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                LogUtil.i(TAG, "onRewardVerify() rewardVerify = " + rewardVerify + " amount:" + rewardAmount + " name:" + rewardName);
                // A reward is granted through notifyRewardedVideoCompleted only when the SDK
                // verifies it. Video completion, onVideoError and skips report nothing beyond a
                // log line, or nothing at all.
                if (rewardVerify) {
                    notifyRewardedVideoCompleted(adUnitId);
                }
            }

            @Override
            public void onSkippedVideo() {

            }
        });
        ttRewardVideoAd.showRewardVideoAd(getActivity());
    }



    @Override
    protected void doShowInterstitialAd(final String adUnitId, ResponseAd responseAd) {
        TTFullScreenVideoAd ttfullVideoAd = (TTFullScreenVideoAd) responseAd.getAd();
        // Only show, click and close are forwarded to the base class; completion and skip are only
        // logged.
        ttfullVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

            @Override
            public void onAdShow() {
                LogUtil.i(TAG, "onAdShow: " + adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdVideoBarClick() {
                LogUtil.i(TAG, "onAdVideoBarClick() " + adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdClose() {
                LogUtil.i(TAG, "onAdClose() " + adUnitId);
                notifyAdClose(adUnitId);
            }

            @Override
            public void onVideoComplete() {
                LogUtil.i(TAG, "onVideoComplete() " + adUnitId);
            }

            @Override
            public void onSkippedVideo() {
                LogUtil.i(TAG, "onSkippedVideo() " + adUnitId);

            }
        });
        Activity activity = getActivity();
        // The ad is shown only when some activity is available; otherwise a show error is
        // reported.
        if (activity != null) {
            ttfullVideoAd.showFullScreenVideoAd(activity);
        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("activity is null"));
        }
    }

    private Activity getActivity() {
        // The current valid activity from LifecycleManager is preferred unless it is finishing.
        // Otherwise the inherited weak reference is used, and its get may return null.
        Activity validActivity = LifecycleManager.getInstance().getCurrentValidActivity();
        if (validActivity != null && !validActivity.isFinishing()) {
            return validActivity;
        }
        return mWeakRefActivity.get();
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        LogUtil.w(TAG, "not support splash now");
        // Unsupported show types answer through notifyShowError with AdTypeNotSupport rather than
        // showing anything.
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        LogUtil.w(TAG, "not support banner now");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int theme) {
        LogUtil.w(TAG, "not support natvie now");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Both load listeners use this to map SDK error codes: -2 becomes NetwrokError,
     * ERROR_CODE_NOFILL (-3) becomes NoFill, and any other code becomes AdLoadFail carrying the
     * code and message. For example, code 5 with message x gives "tiktok :errorCode=5:msg=x".
     */
    public static AdError convertAdError(int errorCode, String errorMsg) {
        if (errorCode == -2) {
            return AdError.NetwrokError;
        }
        if (errorCode == ERROR_CODE_NOFILL) {
            return AdError.NoFill;
        }

        return AdError.AdLoadFail.extra("tiktok :errorCode=" + errorCode + ":msg=" + errorMsg);
    }

    /**
     * Nothing is released for the given ResponseAd; the TikTok ad object it holds is left
     * untouched.
     */
    @Override
    public void destroy(ResponseAd responseAd) {

    }

}
