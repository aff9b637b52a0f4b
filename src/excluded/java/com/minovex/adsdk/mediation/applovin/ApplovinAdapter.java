/*
 * Connects the AppLovin SDK to the mediation framework. initSdk must run first, because it creates
 * the shared mAppLovinSdk handle that every load and show path passes to AppLovin. Each doLoad
 * method starts an AppLovin request, reports notifyNetworkRequest, and later sends the loaded
 * object (rewarded loader, banner view or raw AppLovinAd) to notifyLoadSuccess, or a mapped error
 * to notifyLoadError. The matching doShow method casts responseAd.getAd() back to that same type,
 * so each load type and its show method must stay paired. Splash and native ads are refused both
 * at load and at show.
 */
package com.minovex.adsdk.mediation.applovin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.minovex.adsdk.common.AdGaid;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

public class ApplovinAdapter extends MediationAdapter {
    private static final String TAG = "ADSDK_ApplovinAdapter";

    /**
     * Null until initSdk assigns it, so the rewarded, banner and interstitial paths all depend on
     * initSdk having run first.
     */
    private AppLovinSdk mAppLovinSdk;

    @Override
    public void initSdk(Application application, String appId, Map<String, Object> extras, IInitListener listener) {
        AppLovinSdkSettings settings = new AppLovinSdkSettings(application);
        AppLovinPrivacySettings.setDoNotSell(false, application);
        settings.setVerboseLogging(BaseMinovexAd.isShowLog());
        // In test mode the device's advertising id is registered as a test device; a null or empty
        // id is skipped, and the SDK then runs with no test device set.
        if (BaseMinovexAd.isTestMode()){
            String gaid = AdGaid.getInstance().getGaid(application);
            if (!TextUtils.isEmpty(gaid)){
                settings.setTestDeviceAdvertisingIds(Collections.singletonList(gaid));
            }
        }

        // The appId given to the adapter is used as the SDK key for the instance.
        mAppLovinSdk = AppLovinSdk.getInstance(appId, settings, application);

        // The listener is told only from this callback, so callers learn of success once AppLovin
        // finishes initializing; there is no failure path here.
        mAppLovinSdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration sdkConfiguration) {
                LogUtil.i(TAG, "applovin init success");
                // Consent is set after initialization, using the Application held by AppStatus
                // rather than the application parameter.
                AppLovinPrivacySettings.setHasUserConsent(true, AppStatus.getInstance().getApplication());
                listener.onSuccess();
            }
        });
    }

    /**
     * Activities the AppLovin SDK uses to show ads:
     * com.applovin.adview.AppLovinInterstitialActivity
     * com.applovin.adview.AppLovinFullscreenActivity
     * com.applovin.sdk.AppLovinWebViewActivity
     */
    @Override
    public HashSet<String> getAdShowActivitySet() {
        // A new set is built on each call, listing the AppLovin activity class names that can host
        // a shown ad.
        HashSet<String > set = new HashSet<>();
        set.add("com.applovin.adview.AppLovinInterstitialActivity");
        set.add("com.applovin.adview.AppLovinFullscreenActivity");
        set.add("com.applovin.sdk.AppLovinWebViewActivity");
        return set;
    }

    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd) {
        // The loader object, not the AppLovinAd, is passed to notifyLoadSuccess, because
        // doShowRewardedVideoAd casts getAd() to AppLovinIncentivizedInterstitial and calls show
        // on it.
        final AppLovinIncentivizedInterstitial rewardedLoader = AppLovinIncentivizedInterstitial.create(adUnitId, mAppLovinSdk);
        rewardedLoader.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                if (LogUtil.isShowLog()){
                    LogUtil.i(TAG, "loadRewardedVideoAd()  adReceived: " + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), rewardedLoader);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "loadRewardedVideoAd() failedToReceiveAd: " + adUnitId + ": " + errorCode);
                }
                // The integer code from AppLovin is mapped by Utils.converAdError before it
                // reaches the framework.
                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.converAdError(errorCode));
            }
        });
        // Reported once the request has been issued, whatever its outcome.
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize adSize) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, final BannerSize bannerSize) {

        // The banner is built on the application context, so it does not hold an activity while it
        // loads.
        final AppLovinAdView adView = new AppLovinAdView(mAppLovinSdk, Utils.getAdSize(bannerSize), adUnitId, getApplicationCtx());
        // Registering the view on requestAd lets destroyLoadingAd find and destroy it if the
        // request is dropped before a callback arrives.
        requestAd.withLoadingAd(adView);
        adView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                if (LogUtil.isShowLog()){
                    LogUtil.i(TAG, "loadBannerAd() adReceived: " + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), adView);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "loadBannerAd() failedToReceiveAd:" + adUnitId + ": " + errorCode);
                }
                // A view that failed to load will never be shown, so it is destroyed here before
                // the error is reported.
                adView.destroy();
                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.converAdError(errorCode));
            }
        });
        // The load starts only after the listener is attached, so no result can arrive unobserved.
        adView.loadNextAd();
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadNativeAd(String adUnitId, RequestAd requestAd) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadInterstitialAd(final String adUnitId, final RequestAd requestAd) {
        // The raw AppLovinAd is what gets cached; doShowInterstitialAd builds a new dialog around
        // it at each show.
        mAppLovinSdk.getAdService().loadNextAdForZoneId(adUnitId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                if (LogUtil.isShowLog()){
                    LogUtil.i(TAG, "loadInterstitialAd() adReceived: " + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (LogUtil.isShowLog()) {
                    LogUtil.w(TAG, "loadInterstitialAd() failedToReceiveAd: " + adUnitId + ": " + errorCode);
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), Utils.converAdError(errorCode));
            }
        });
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    protected void doShowRewardedVideoAd(final String adUnitId, final ResponseAd responseAd) {
        AppLovinIncentivizedInterstitial rewardedAd = (AppLovinIncentivizedInterstitial) responseAd.getAd();
        // With no current activity the rewarded ad is shown from the application context instead;
        // the interstitial path refuses this case.
        Context context = getCurActivity();
        if (context == null) {
            context = getApplicationCtx();
        }
        // Four listeners are passed, in order: reward, video playback, display and click.
        rewardedAd.show(context, new AppLovinAdRewardListener() {//to show ad
            @Override
            public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {
                // Reward verification is only logged; the completion event comes from
                // videoPlaybackEnded.
                if (LogUtil.isShowLog()){
                    LogUtil.i(TAG, "showRewardedVideoAd() userRewardVerified: " + adUnitId);
                }
            }

            @Override
            public void userOverQuota(AppLovinAd ad, Map<String, String> response) {
                if (LogUtil.isShowLog()){
                    LogUtil.i(TAG, "showRewardedVideoAd() userOverQuota: " + adUnitId);
                }
                // Over quota and reward rejection both end the session as a close, with no
                // completion event.
                notifyAdClose(adUnitId, getAdRequestId(responseAd));
            }

            @Override
            public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {
                if (LogUtil.isShowLog()){
                    LogUtil.i(TAG, "showRewardedVideoAd() userRewardRejected: " + adUnitId);
                }
                notifyAdClose(adUnitId, getAdRequestId(responseAd));
            }

            @Override
            public void validationRequestFailed(AppLovinAd ad, int responseCode) {
                // -600: the user closed the video
                if (responseCode == -600) {
                    if (LogUtil.isShowLog()){
                        LogUtil.w(TAG, "showRewardedVideoAd() validationRequestFailed: INCENTIVIZED_USER_CLOSED_VIDEO");
                    }
                    notifyAdClose(adUnitId, getAdRequestId(responseAd));

                } else {
                    if (LogUtil.isShowLog()){
                        LogUtil.w(TAG, "showRewardedVideoAd() validationRequestFailed: SERVER ERROR");
                    }
                    // Any other code is passed to notifyLoadError through the same mapping used
                    // for load failures.
                    notifyLoadError(adUnitId, getAdRequestId(responseAd), Utils.converAdError(responseCode));
                }

            }

            @Override
            public void userDeclinedToViewAd(AppLovinAd ad) {
                //用户选择不看
                notifyAdClose(adUnitId, getAdRequestId(responseAd));
            }
        }, new AppLovinAdVideoPlaybackListener() {
            @Override
            public void videoPlaybackBegan(AppLovinAd ad) {

            }

            @Override
            public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "showRewardedVideoAd() videoPlaybackEnded() " + fullyWatched);
                }
                // Only a full watch counts: for example, percentViewed 80 with fullyWatched false
                // sends no completion event.
                if (fullyWatched) {
                    notifyRewardedVideoCompleted(adUnitId, getAdRequestId(responseAd));
                }
            }
        }, new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "showRewardedVideoAd() adDisplayed: " + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(responseAd), true);
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "showRewardedVideoAd() adHidden: " + adUnitId);
                }
                // Closing the ad also sends a close from here, apart from any close the reward
                // listener sent.
                notifyAdClose(adUnitId, getAdRequestId(responseAd));
            }
        }, new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "showRewardedVideoAd() adClicked: " + adUnitId);
                }
                notifyAdClick(adUnitId, getAdRequestId(responseAd));
            }
        });
        //有广告回调
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowInterstitialAd(final String adUnitId, final ResponseAd responseAd) {
        // An interstitial dialog is created from an activity, so without one the show fails at
        // once and no dialog is built.
        Activity activity = getCurActivity();
        if (activity == null) {
            // This error carries only the ad unit id, not a request id.
            notifyShowError(adUnitId, AdError.AdShowFail.extra("activity is null"));
            return;
        }
        AppLovinAd ad = (AppLovinAd) responseAd.getAd();
        // A new dialog is created on each show; both listeners are set before showAndRender so the
        // displayed event is not missed.
        AppLovinInterstitialAdDialog interstitialAd = AppLovinInterstitialAd.create(mAppLovinSdk, activity);
        interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "showInterstitialAd() adDisplayed: " + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(responseAd), true);
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "showInterstitialAd() adHidden: " + adUnitId);
                }
                notifyAdClose(adUnitId, getAdRequestId(responseAd));
            }
        });

        interstitialAd.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "showInterstitialAd() adClicked: " + adUnitId);
                }
                notifyAdClick(adUnitId, getAdRequestId(responseAd));
            }
        });

        interstitialAd.showAndRender(ad);
        //有广告回调
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainer) {
        LogUtil.e(TAG, "not support splash ad");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowBannerAd(final String adUnitId, final ResponseAd responseAd, final ViewGroup adContainer) {
        // The view here is the one created in doLoadBannerAd and passed to notifyLoadSuccess.
        AppLovinAdView adView = (AppLovinAdView) responseAd.getAd();
        // Display events are only logged; the show is reported to the framework by
        // notifyCallAdShow below.
        adView.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "adDisplayed: " + adUnitId);
                }
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "adHidden: " + adUnitId);
                }
            }
        });

        adView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "adClicked: " + adUnitId);
                }
                notifyAdClick(adUnitId, getAdRequestId(responseAd));
            }
        });

        // A view can have only one parent, so any previous parent is cleared first; removeAllViews
        // takes out every child of that parent, not just this banner.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeAllViews();
        }

        // The container is made visible and emptied, so it holds only this banner afterwards.
        adContainer.setVisibility(View.VISIBLE);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), true);
    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainer, int adViewLayoutId) {
        LogUtil.w(TAG, "not support native ad");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        super.destroyLoadingAd(requestAd);
        // In this adapter only doLoadBannerAd stores a loading object on requestAd, so the banner
        // view is the only type that needs destroying here.
        Object adObj = requestAd.getLoadingAd();
        if (adObj instanceof AppLovinAdView) {
            ((AppLovinAdView) adObj).destroy();
        }
    }

    @Override
    public void destroy(ResponseAd responseAd) {
        // Only banner views are destroyed; rewarded loaders and raw AppLovinAd objects are left as
        // they are.
        if (responseAd.getAd() instanceof AppLovinAdView) {
            ((AppLovinAdView) responseAd.getAd()).destroy();
        }
    }

    @Override
    public boolean isValid(String adUnitId) {
        // A unit is valid only if it is cached and not expired; cached rewarded loaders are also
        // asked whether they are ready to display.
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        ResponseAd responseAd = mCacheMaps.get(adUnitId);
        if (responseAd.isExpired()) {
            return false;
        }
        if (responseAd.getAd() instanceof AppLovinInterstitialAdDialog) {
            return ((AppLovinInterstitialAdDialog) responseAd.getAd()).isAdReadyToDisplay();
        }
        if (responseAd.getAd() instanceof AppLovinIncentivizedInterstitial) {
            return ((AppLovinIncentivizedInterstitial) responseAd.getAd()).isAdReadyToDisplay();
        }
        // Any other cached type, such as a banner view or the AppLovinAd from an interstitial
        // load, counts as valid once the cache and expiry checks pass.
        return true;
    }

    @Override
    public String getPlatform() {
        return Platform.APPLOVIN.getName();
    }

    @Override
    public String getPlatformVersion() {
        // The version is a fixed string, not read from the SDK at runtime.
        return "9.14.6.41200";
    }
}
