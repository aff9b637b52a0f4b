/*
 * Connects the mediation framework to the Smaato SDK for rewarded, interstitial and banner ads,
 * and reports splash and native requests as unsupported. Each load method registers an SDK
 * listener. That listener's callbacks, all keyed by the captured ad unit id, turn into the base
 * class's notify calls. The SDK object from a successful load goes to notifyLoadSuccess and comes
 * back through ResponseAd.getAd() in the show methods, isValid and destroy. Rewarded, interstitial
 * and banner loads all call Utils.setGDPR first. Banner views are also stored on the RequestAd
 * while loading, so an unfinished load can be torn down.
 */
package com.minovex.adsdk.mediation.smaato;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import com.minovex.adsdk.common.UnProguard;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.smaato.sdk.banner.ad.AutoReloadInterval;
import com.smaato.sdk.banner.widget.BannerError;
import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.log.LogLevel;
import com.smaato.sdk.interstitial.Interstitial;
import com.smaato.sdk.interstitial.InterstitialAd;
import com.smaato.sdk.interstitial.InterstitialError;
import com.smaato.sdk.interstitial.InterstitialRequestError;
import com.smaato.sdk.rewarded.EventListener;
import com.smaato.sdk.rewarded.RewardedError;
import com.smaato.sdk.rewarded.RewardedInterstitial;
import com.smaato.sdk.rewarded.RewardedInterstitialAd;
import com.smaato.sdk.rewarded.RewardedRequestError;

import java.util.Map;

public class SmaatoAdapter extends MediationAdapter implements UnProguard {
    private static final String TAG = "ADSDK_Adapter.Smaato";

    /**
     * Set only by setLoadExtendsListener and registered only on banner loads; it stays null until
     * that setter runs.
     */
    Adapter.IAdLoadExtendsListener mIAdLoadExtendsListener;

    @Override
    public void init(Application application, final String appid, IInitListener initListener, Map<String, Object> testDeviceInfo) {
        // The base class is initialised before the Smaato SDK is started with appid, logging
        // errors only in release builds and info otherwise.
        super.init(application, appid, initListener, testDeviceInfo);
        // Init SDK
        SmaatoSdk.init(application, Config.builder()
                // Set it to LogLevel.DEBUG to search for problems
                .setLogLevel(BaseMinovexAd.isRelease() ? LogLevel.ERROR : LogLevel.INFO).build(), appid);
    }

    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd, final Adapter.IAdLoadListener adLoadListener) {
        // Writes the consent preferences once per process, before the first request reaches the
        // SDK.
        Utils.setGDPR();

        // The anonymous listener captures adUnitId, so every callback below reports against the
        // unit this request was made for.
        RewardedInterstitial.loadAd(adUnitId, new EventListener() {
            @Override
            public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                LogUtil.w(TAG, "rewarded onAdLoaded  adUnitId : " + adUnitId);
                // The RewardedInterstitialAd itself becomes the cached ad; doShowRewardedVideoAd
                // and isValid cast it back to this type.
                notifyLoadSuccess(adUnitId, ad);
            }

            @Override
            public void onAdFailedToLoad(@NonNull RewardedRequestError error) {
                LogUtil.w(TAG, "rewarded onAdFailedToLoad  adUnitId : " + adUnitId);
                // The request error wraps a RewardedError, which convertAdError maps to NoFill, a
                // network error or a generic load failure.
                notifyLoadError(adUnitId, Utils.convertAdError(error.getRewardedError()));
            }

            @Override
            public void onAdError(@NonNull RewardedInterstitialAd ad, @NonNull RewardedError error) {
                // 展示失败
                LogUtil.w(TAG, "rewarded onAdError  adUnitId : " + adUnitId);
                // Errors on an already-loaded rewarded ad are reported as a show error.
                notifyShowError(adUnitId, AdError.AdShowFail.extra("Smaato:error=" + error));
            }

            @Override
            public void onAdClosed(@NonNull RewardedInterstitialAd ad) {
                LogUtil.w(TAG, "rewarded onAdClosed  adUnitId : " + adUnitId);
                notifyAdClose(adUnitId);
            }

            @Override
            public void onAdClicked(@NonNull RewardedInterstitialAd ad) {
                LogUtil.w(TAG, "rewarded onAdClicked  adUnitId : " + adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdStarted(@NonNull RewardedInterstitialAd ad) {
                LogUtil.w(TAG, "rewarded onAdStarted  adUnitId : " + adUnitId);
                // For rewarded ads, onAdStarted is the event counted as shown; interstitials use
                // onAdImpression instead.
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdReward(@NonNull RewardedInterstitialAd ad) {
                LogUtil.w(TAG, "rewarded onAdReward  adUnitId : " + adUnitId);
                notifyRewardedVideoCompleted(adUnitId);
            }

            @Override
            public void onAdTTLExpired(@NonNull RewardedInterstitialAd ad) {
                LogUtil.w(TAG, "rewarded onAdTTLExpired  adUnitId : " + adUnitId);
                // On expiry the unit is handed to destroy(String), the same path the banner and
                // interstitial listeners use.
                destroy(adUnitId);
            }
        });
        LogUtil.w(TAG, "rewarded load ad  adUnitId : " + adUnitId);
    }

    @Override
    public void doLoadSplashAd(final String adUnitId, final RequestAd requestAd, AdSize adSize, final Adapter.IAdLoadListener adLoadListener) {
        // not support
        LogUtil.e(TAG, "not support splash ad");
        // Fails at once without calling the SDK, so callers get a result instead of waiting.
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }


    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize bannerSize, final Adapter.IAdLoadListener adLoadListener) {
        // If setLoadExtendsListener was never called, null is registered for this unit.
        putLoadExtendsListenerToMap(adUnitId, mIAdLoadExtendsListener);
        Utils.setGDPR();

        // Built on the application context because no container exists yet; doShowBannerAd moves
        // it into the real container later.
        final com.smaato.sdk.banner.widget.BannerView bannerView = new com.smaato.sdk.banner.widget.BannerView(getApplicationCtx());
        // With auto reload off, the view shows only the ad from this single loadAd call.
        bannerView.setAutoReloadInterval(AutoReloadInterval.DISABLED);
        bannerView.setEventListener(new com.smaato.sdk.banner.widget.BannerView.EventListener() {
            @Override
            public void onAdLoaded(@NonNull com.smaato.sdk.banner.widget.BannerView bannerView) {
                LogUtil.w(TAG, "banner ad loaded adUnitId : " + adUnitId);
                notifyLoadSuccess(adUnitId, bannerView);
            }

            @Override
            public void onAdFailedToLoad(@Nullable com.smaato.sdk.banner.widget.BannerView bannerView, @NonNull BannerError bannerError) {
                LogUtil.w(TAG, "banner onAdFailedToLoad  adUnitId : " + adUnitId);
                // The view may be null here; when present it is destroyed before reporting, since
                // a failed view is never cached.
                if (bannerView != null) {
                    bannerView.destroy();
                }
                notifyLoadError(adUnitId, Utils.convertAdError(bannerError));
            }

            @Override
            public void onAdImpression(@NonNull com.smaato.sdk.banner.widget.BannerView bannerView) {
                LogUtil.w(TAG, "banner onAdImpression  adUnitId : " + adUnitId);
                // The SDK impression is reported as a fill show. The plain show event comes
                // separately from doShowBannerAd when the view is attached.
                notifyAdFillShow(adUnitId);
            }

            @Override
            public void onAdClicked(@NonNull com.smaato.sdk.banner.widget.BannerView bannerView) {
                LogUtil.w(TAG, "banner onAdClicked  adUnitId : " + adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdTTLExpired(@NonNull com.smaato.sdk.banner.widget.BannerView bannerView) {
                LogUtil.w(TAG, "banner onAdTTLExpired  adUnitId : " + adUnitId);
                destroy(adUnitId);
            }
        });
        // Stored before loadAd so that destroyLoadingAd can destroy this view if the request is
        // abandoned mid-load.
        requestAd.withLoadingAd(bannerView);
        // The framework height is mapped by Utils.getBannerSize, e.g. HEIGHT_LARGE requests a
        // 300x250 medium rectangle.
        bannerView.loadAd(adUnitId, Utils.getBannerSize(bannerSize));
        LogUtil.w(TAG, "banner loadAd  adUnitId : " + adUnitId);
    }

    @Override
    public void doLoadNativeAd(final String adUnitId, final RequestAd requestAd, final Adapter.IAdLoadListener adLoadListener) {
        // not support
        LogUtil.e(TAG, "not support native ad");
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadInterstitialAd(final String adUnitId, RequestAd requestAd, final Adapter.IAdLoadListener adLoadListener) {
        Utils.setGDPR();

        Interstitial.loadAd(adUnitId, new com.smaato.sdk.interstitial.EventListener() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                LogUtil.w(TAG, "interstitia onAdLoaded  adUnitId : " + adUnitId);
                notifyLoadSuccess(adUnitId, ad);
            }

            @Override
            public void onAdFailedToLoad(@NonNull InterstitialRequestError error) {
                LogUtil.w(TAG, "interstitia onAdFailedToLoad  adUnitId : " + adUnitId);
                notifyLoadError(adUnitId, Utils.convertAdError(error.getInterstitialError()));
            }

            @Override
            public void onAdError(@NonNull InterstitialAd ad, @NonNull InterstitialError error) {
                LogUtil.w(TAG, "interstitia onAdError  adUnitId : " + adUnitId);
                // An error on an already-loaded interstitial is treated as a show failure, the
                // same as for rewarded ads.
                notifyShowError(adUnitId, AdError.AdShowFail.extra("Smaato:error=" + error));
            }

            @Override
            public void onAdOpened(@NonNull InterstitialAd ad) {
                // Only logged; the show event for interstitials comes from onAdImpression.
                LogUtil.w(TAG, "interstitia onAdOpened  adUnitId : " + adUnitId);
            }

            @Override
            public void onAdClosed(@NonNull InterstitialAd ad) {
                LogUtil.w(TAG, "interstitia onAdClosed  adUnitId : " + adUnitId);
                notifyAdClose(adUnitId);
            }

            @Override
            public void onAdClicked(@NonNull InterstitialAd ad) {
                LogUtil.w(TAG, "interstitia onAdClicked  adUnitId : " + adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdImpression(@NonNull InterstitialAd ad) {
                // 展示成功
                LogUtil.w(TAG, "interstitia onAdImpression  adUnitId : " + adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdTTLExpired(@NonNull InterstitialAd ad) {
                LogUtil.w(TAG, "interstitia onAdTTLExpired  adUnitId : " + adUnitId);
                destroy(adUnitId);
            }
        });
    }

    /**
     * Relies on the cached object being the RewardedInterstitialAd stored by the rewarded load;
     * any other type throws ClassCastException.
     */
    @Override
    protected void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        ((RewardedInterstitialAd) responseAd.getAd()).showAd();
    }

    /**
     * Interstitials need an activity to present from, so the current valid activity from
     * LifecycleManager is passed.
     */
    @Override
    protected void doShowInterstitialAd(String adUnitId, ResponseAd responseAd) {
        ((InterstitialAd) responseAd.getAd()).showAd(LifecycleManager.getInstance().getCurrentValidActivity());
    }

    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainer) {
        final com.smaato.sdk.banner.widget.BannerView ad = (com.smaato.sdk.banner.widget.BannerView) responseAd.getAd();
        // The container is made visible and emptied so the banner replaces any earlier content.
        adContainer.setVisibility(View.VISIBLE);
        adContainer.removeAllViews();
        // An Android view can have only one parent, so the banner is detached from any previous
        // container before being added here.
        if (ad.getParent() instanceof ViewGroup) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        adContainer.addView(ad);
        // The show is reported as soon as the view is attached, not when the SDK confirms an
        // impression.
        notifyAdShow(adUnitId);

    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainer) {
        LogUtil.e(TAG, "not support splash ad");
        // Mirrors the load side: splash display is rejected with the same not-supported error.
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainer, int id) {
        LogUtil.e(TAG, "not support native ad");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void setLoadExtendsListener(Adapter.IAdLoadExtendsListener loadExtendsListener) {
        super.setLoadExtendsListener(loadExtendsListener);
        // Keeps its own reference because doLoadBannerAd registers it per ad unit.
        this.mIAdLoadExtendsListener = loadExtendsListener;
    }

    /**
     * Checks run in order: a missing unit or an expired response is invalid. Full-screen ads then
     * defer to the SDK's own availability flag. Banners are valid whenever they are present and
     * unexpired.
     */
    @Override
    public boolean isValid(String adUnitId) {
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        ResponseAd responseAd = mCacheMaps.get(adUnitId);
        if (responseAd.isExpired()) {
            return false;
        }
        if (responseAd.getAd() instanceof RewardedInterstitialAd) {
            return ((RewardedInterstitialAd) responseAd.getAd()).isAvailableForPresentation();
        } else if (responseAd.getAd() instanceof InterstitialAd) {
            return ((InterstitialAd) responseAd.getAd()).isAvailableForPresentation();
        } else {
            return true;
        }
    }

    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        if (requestAd == null) {
            return;
        }
        Object loadingAd = requestAd.getLoadingAd();
        if (loadingAd instanceof com.smaato.sdk.banner.widget.BannerView) {
            ((com.smaato.sdk.banner.widget.BannerView) loadingAd).destroy();
        }
    }

    @Override
    public void destroy(ResponseAd responseAd) {
        if (responseAd == null) {
            return;
        }
        Object ad = responseAd.getAd();
        if (ad instanceof com.smaato.sdk.banner.widget.BannerView) {
            ((com.smaato.sdk.banner.widget.BannerView) ad).destroy();
        }
    }

    @Override
    public String getPlatform() {
        return Platform.SMAATO.getName();
    }

    @Override
    public String getPlatformVersion() {
        return "21.5.2.37000";
    }
}
