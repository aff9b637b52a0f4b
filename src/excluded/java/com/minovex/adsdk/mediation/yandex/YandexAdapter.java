/*
 * Connects the Yandex Mobile Ads SDK to the mediation framework. Each load method builds a Yandex
 * rewarded, banner or interstitial object for the ad unit, using the unit as the block id. It
 * records that object on the RequestAd, starts the load and reports the result through
 * notifyLoadSuccess or notifyLoadError. Each show method takes the loaded object back from a
 * ResponseAd, forwards the SDK's show, click and close events, and displays the ad. canLoad and
 * isValid read the base class's mRunningMaps and mCacheMaps to decide whether a new request is
 * needed, and the two destroy methods release SDK objects by their runtime type.
 */
package com.minovex.adsdk.mediation.yandex;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdView;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;

import java.util.Map;

public class YandexAdapter extends MediationAdapter {
    private static final String TAG = "ADSDK_YandexAdapter";

    /**
     * Maps the framework's banner height class to a fixed Yandex size: HEIGHT_MEDIUM gives
     * 320x100, HEIGHT_LARGE gives 300x250, and HEIGHT_SMALL or any other value gives the 320x50
     * set before the switch.
     */
    private static com.yandex.mobile.ads.AdSize getAdSize(BannerSize size){
        com.yandex.mobile.ads.AdSize ad_size = com.yandex.mobile.ads.AdSize.BANNER_320x50;
        switch (size) {
            case HEIGHT_SMALL:
                ad_size = com.yandex.mobile.ads.AdSize.BANNER_320x50;
                break;
            case HEIGHT_MEDIUM:
                ad_size = com.yandex.mobile.ads.AdSize.BANNER_320x100;
                break;
            case HEIGHT_LARGE:
                ad_size = com.yandex.mobile.ads.AdSize.BANNER_300x250;
                break;
            default:
                break;
        }
        return ad_size;
    }


    /**
     * Makes no Yandex SDK call. After the base class stores the arguments, success is reported at
     * once on the calling thread, and a null listener is simply skipped.
     */
    @Override
    public void init(Application context, String appId, final IInitListener initListener, Map<String, Object> config) {
        super.init(context, appId, initListener, config);
        LogUtil.i(TAG, "enter yandex init method ");
        if (initListener!= null) {
            initListener.onSuccess();
        }
    }

    @Override
    public String getPlatformVersion() {
        return "3.1.1.37000";
    }

    @Override
    public String getSDKVersion() {
        return BaseMinovexAd.getVersion();
    }

    @Override
    public String getPlatform() {
        return Platform.YANDEX.getName();
    }


    @Override
    public boolean canLoad(String adUnit, Adapter.IAdLoadListener listener) {
        // A request already in flight for this unit blocks a second one.
        if (mRunningMaps.containsKey(adUnit)) return false;
        // A cached ad that has not expired also blocks a load. If the cached ad has expired,
        // isValid returns false and this method returns true, so a fresh load replaces it.
        if (mCacheMaps.containsKey(adUnit) && isValid(adUnit)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isValid(String adUnit) {
        if (!mCacheMaps.containsKey(adUnit)) return false;
        ResponseAd wrap = mCacheMaps.get(adUnit);
        if (wrap.isExpired()) {
            return false;
        }
        return true;
    }

    /**
     * Only codes 4 and 3 get their own framework errors: NoFill and NetwrokError, each logged as a
     * warning. Any other code becomes AdLoadFail with the code and description in its extra text.
     * For example, code 2 with description "x" yields "YANDEX: errorCode=2   msg =  x".
     */
    public static AdError convertAdError(String adUnitId, AdRequestError error) {
        if (error.getCode() == 4) {
            LogUtil.w(TAG, "no fill: "+adUnitId);
            return AdError.NoFill;
        }
        if (error.getCode() == 3) {
            LogUtil.w(TAG, "network error: "+adUnitId);
            return AdError.NetwrokError;
        }
        return AdError.AdLoadFail.extra("YANDEX: errorCode=" + error.getCode() + "   msg =  " + error.getDescription());
    }

    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        // A new RewardedAd is built on every call, so each request owns its own SDK object.
        final RewardedAd rewardedAd = new RewardedAd(getApplicationCtx());
        rewardedAd.setBlockId(adUnitId);
        rewardedAd.setRewardedAdEventListener(new RewardedAdEventListener.SimpleRewardedAdEventListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtil.i(TAG, "loadRewardedVideoAd() rewarded video onAdLoaded()");
                notifyLoadSuccess(adUnitId, rewardedAd);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                super.onAdFailedToLoad(adRequestError);
               notifyLoadError(adUnitId, convertAdError(adUnitId,adRequestError));
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LogUtil.i(TAG, "showRewardedVideoAd() onAdClosed(): "+adUnitId);
            }

            @Override
            public void onAdDismissed() {
                super.onAdDismissed();
                LogUtil.i(TAG, "showRewardedVideoAd() onAdDismissed(): "+adUnitId);
                notifyAdClose(adUnitId);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                LogUtil.i(TAG, "showRewardedVideoAd() onAdLeftApplication(): "+adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtil.i(TAG, "showRewardedVideoAd()  onAdOpened(): "+adUnitId);
            }

            @Override
            public void onAdShown() {
                super.onAdShown();
                LogUtil.i(TAG, "showRewardedVideoAd() onAdShown(): "+adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onRewarded(@NonNull Reward reward) {
                super.onRewarded(reward);
                LogUtil.i(TAG, "showRewardedVideoAd() onRewarded(): "+adUnitId);
                notifyRewardedVideoCompleted(adUnitId);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        // Recording the object before loadAd lets destroyLoadingAd release it if the request is
        // dropped while the load is still running.
        requestAd.withLoadingAd(rewardedAd);
        rewardedAd.loadAd(adRequest);
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize adSize, Adapter.IAdLoadListener listener) {
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadBannerAd(final String adUnitId, RequestAd requestAd, BannerSize size, Adapter.IAdLoadListener listener) {
        final AdView adView = new AdView(getApplicationCtx());
        adView.setAdSize(getAdSize(size));
        adView.setBlockId(adUnitId);
        adView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
            @Override
            public void onAdLoaded() {
                LogUtil.i(TAG, "loadBannerAd()  onAdLoaded()");
                // onAdLoaded does not call super, unlike the failure path. The loaded AdView
                // itself becomes the cached ad.
                notifyLoadSuccess(adUnitId, adView);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                super.onAdFailedToLoad(adRequestError);
                notifyLoadError(adUnitId, convertAdError(adUnitId,adRequestError));
            }


        });
        AdRequest adRequest = new AdRequest.Builder().build();
        // The AdView is registered as the in-flight ad before loading starts, for the same cleanup
        // reason as the rewarded path.
        requestAd.withLoadingAd(adView);
        adView.loadAd(adRequest);
    }


    @Override
    public void doLoadNativeAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadInterstitialAd(final String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        final InterstitialAd interstitialAd = new InterstitialAd(getApplicationCtx());
        interstitialAd.setBlockId(adUnitId);
        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
            @Override
            public void onInterstitialLoaded() {
                LogUtil.i(TAG, " onInterstitialLoaded() ");
                notifyLoadSuccess(adUnitId, interstitialAd);
            }

            @Override
            public void onInterstitialFailedToLoad(AdRequestError adRequestError) {
                super.onInterstitialFailedToLoad(adRequestError);
                notifyLoadError(adUnitId, convertAdError(adUnitId,adRequestError));
            }
        });
        requestAd.withLoadingAd(interstitialAd);
        interstitialAd.loadAd(adRequest);
    }



    @Override
    protected void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        ((RewardedAd) responseAd.getAd()).show();
    }


    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup viewGroup) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowBannerAd(final String adUnitId, ResponseAd responseAd, ViewGroup container) {
        final AdView adView = (AdView) responseAd.getAd();
        adView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LogUtil.i(TAG, "showBannerAd() onAdClosed:" + adUnitId);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                LogUtil.i(TAG, "showBannerAd() onAdLeftApplication:" + adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtil.i(TAG, "showBannerAd() onAdOpened:" + adUnitId);
            }
        });
        // Show is reported as soon as the view is being attached, not from a Yandex impression
        // callback.
        notifyAdShow(adUnitId);
        container.setVisibility(View.VISIBLE);
        // Clears whatever the container held before, such as an earlier banner, so only this ad
        // remains visible.
        container.removeAllViews();
        // Android refuses to add a view that already has a parent, so a previously placed AdView
        // must be detached first. Its old parent is emptied completely, not just this one child.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup)adView.getParent()).removeAllViews();
        }
        container.addView(adView);
    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int layoutId) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowInterstitialAd(final String adUnitId, ResponseAd responseAd) {
        final InterstitialAd interstitialAd = (InterstitialAd) responseAd.getAd();
        interstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {

            @Override
            public void onInterstitialDismissed() {
                super.onInterstitialDismissed();
                LogUtil.i(TAG, "showInterstitialAd() onInterstitialDismissed:" + adUnitId);
                notifyAdClose(adUnitId);
            }

            @Override
            public void onInterstitialShown() {
                super.onInterstitialShown();
                LogUtil.i(TAG, "showInterstitialAd() onInterstitialShown:" + adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LogUtil.i(TAG, "showInterstitialAd() onAdClosed:" + adUnitId);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                LogUtil.i(TAG, "showInterstitialAd() onAdLeftApplication:" + adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtil.i(TAG, "showInterstitialAd() onAdOpened:" + adUnitId);
            }
        });
        // show() runs after the new listener is installed, so the shown and dismissed events reach
        // the forwarding code.
        interstitialAd.show();
    }

    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        if (requestAd == null) {
            return;
        }
        Object loadingAd = requestAd.getLoadingAd();
        if (loadingAd instanceof AdView) {
            ((AdView) loadingAd).destroy();
        }
        if (loadingAd instanceof InterstitialAd) {
            ((InterstitialAd) loadingAd).destroy();
        }
        if (loadingAd instanceof RewardedAd) {
            ((RewardedAd) loadingAd).destroy();
        }
    }

    @Override
    public void destroy(ResponseAd responseAd) {
        if (responseAd == null) {
            return;
        }
        Object adObject = responseAd.getAd();
        if (adObject instanceof AdView) {
            ((AdView) adObject).destroy();
        }
        if (adObject instanceof InterstitialAd) {
            ((InterstitialAd) adObject).destroy();
        }
        if (adObject instanceof RewardedAd) {
            ((RewardedAd) adObject).destroy();
        }
    }

}
