/*
 * Connects the mediation layer's load, show and destroy calls to the MoPub SDK for rewarded video,
 * banner, interstitial and native ads, and answers splash requests with AdTypeNotSupport. Each
 * doLoad method builds the SDK object and attaches a listener that turns SDK callbacks into the
 * inherited notify calls keyed by ad unit id. It then starts the request, and the show methods
 * later get the loaded object back through ResponseAd. Native ads also keep per-unit state in
 * mMPNativeMap, created on load and read again on show, with layouts taken from the map passed to
 * init. init starts the SDK and registers activity callbacks, and reset releases native state and
 * removes those callbacks.
 */
package com.minovex.adsdk.mediation.mopub;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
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
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MopubAdapter extends MediationAdapter {

    public static final String TAG = "ADSDK_Adapter.Mopub";
    /**
     * One entry per native ad unit that has been loaded. doLoadNativeAd fills it, doShowNativeAd
     * reads it, and destroy(String) and reset empty it.
     */
    private final Map<String, MPNative> mMPNativeMap = new HashMap<>();
    /**
     * Maps ad unit id to layout resource id, from the "nativeLayouts" entry of init's extraData.
     * It stays null when that entry is absent, and a native unit missing from it cannot be loaded.
     */
    private Map<String, Integer> mNativeLayoutResMap;

    @Override
    public void init(Application application, String appId, IInitListener initListener, Map<String, Object> extraData) {
        super.init(application, appId, initListener, extraData);
        // The value is used as the same map instance the caller passed, not a copy, so the clear
        // in reset also empties the caller's map object.
        if (extraData != null && extraData.containsKey("nativeLayouts")) {
            mNativeLayoutResMap = (Map<String, Integer>) extraData.get("nativeLayouts");
        }
        final SdkConfiguration.Builder builder = new SdkConfiguration.Builder(appId);
        // Logging is switched off in release builds and set to debug otherwise.
        builder.withLogLevel(BaseMinovexAd.isRelease() ? MoPubLog.LogLevel.NONE : MoPubLog.LogLevel.DEBUG);
        builder.withLegitimateInterestAllowed(true);
        // The SDK is started with the current activity from LifecycleManager. initListener is told
        // of success only from the finish callback, and no failure path here calls it.
        MoPub.initializeSdk(LifecycleManager.getInstance().getCurrentValidActivity(), builder.build(), new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                LogUtil.i(TAG, "mopub inited");

                // Once the SDK is ready, consent is granted when a personal-information manager is
                // available, before the listener hears of success.
                PersonalInfoManager pInfo = MoPub.getPersonalInformationManager();
                if (pInfo != null) {
                    pInfo.grantConsent();
                }

                if (initListener != null) {
                    initListener.onSuccess();
                }
            }
        });
        // Registered as soon as the SDK start is requested, without waiting for it to finish.
        // reset unregisters this same object.
        LifecycleManager.getInstance().getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    /**
     * Forwards each activity lifecycle event to the matching MoPub call. The field initializer
     * runs when the adapter is constructed, so the object already exists when init registers it.
     */
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            MoPub.onCreate(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            MoPub.onStart(activity);
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            MoPub.onResume(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            MoPub.onPause(activity);
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            MoPub.onStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            MoPub.onDestroy(activity);
        }
    };

    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd, Adapter.IAdLoadListener adLoadListener) {
        // The listener is set on the static MoPubRewardedVideos entry point on every load, so the
        // latest one handles every rewarded unit. Its callbacks therefore report under the unit id
        // the SDK passes (adUnitId2), not the id captured from this call. Success passes null as
        // the ad object, because rewarded videos are shown by unit id alone.
        MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId2) {
                notifyLoadSuccess(adUnitId2, null);
            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull String adUnitId2, @NonNull MoPubErrorCode errorCode) {
                notifyLoadError(adUnitId2, Utils.convertAdError(errorCode));
            }

            @Override
            public void onRewardedVideoStarted(@NonNull String adUnitId2) {
                notifyAdShow(adUnitId2);
            }

            // Playback errors are reported as a show error.
            @Override
            public void onRewardedVideoPlaybackError(@NonNull String adUnitId2, @NonNull MoPubErrorCode errorCode) {
                notifyShowError(adUnitId2, AdError.AdShowFail.extra("Mopub:" + errorCode));
            }

            @Override
            public void onRewardedVideoClicked(@NonNull String adUnitId2) {
                notifyAdClick(adUnitId2);
            }

            @Override
            public void onRewardedVideoClosed(@NonNull String adUnitId2) {
                notifyAdClose(adUnitId2);
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                // Reports the ids in adUnitIds, the units whose video was completed.
                for (String adUnitId2 : adUnitIds) {
                    notifyRewardedVideoCompleted(adUnitId2);
                }
            }
        });
        // Unlike banner and interstitial loads, nothing is stored with withLoadingAd here, so
        // destroyLoadingAd has no rewarded object to release.
        MoPubRewardedVideos.loadRewardedVideo(adUnitId);
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize size, Adapter.IAdLoadListener adLoadListener) {
        // The load fails at once and no SDK request is made.
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize bannerSize, Adapter.IAdLoadListener adLoadListener) {
        //Creating a new MoPubView
        final MoPubView mopubView = new MoPubView(getApplicationCtx());
        //setting attributes for the new MoPubView
        setMopubViewAttribute(mopubView, adUnitId, bannerSize);
        // Load results and clicks are reported under the captured adUnitId; expand and collapse
        // are only logged.
        mopubView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                LogUtil.i(TAG, "onBannerLoaded: " + adUnitId);
                notifyLoadSuccess(adUnitId, banner);
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                LogUtil.i(TAG, "onBannerFailed: " + adUnitId + "  msg = " + errorCode.toString());
                notifyLoadError(adUnitId, Utils.convertAdError(errorCode));
            }

            @Override
            public void onBannerExpanded(MoPubView banner) {
                LogUtil.i(TAG, "onBannerExpanded called when load");
            }

            @Override
            public void onBannerCollapsed(MoPubView banner) {
                LogUtil.i(TAG, "onBannerCollapsed called when load");
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
                LogUtil.i(TAG, "onBannerClicked: " + adUnitId);
                notifyAdClick(adUnitId);
            }
        });
        // The view is stored as the loading ad before the request starts, so destroyLoadingAd can
        // release it if the request is abandoned. On success the same view comes back as the ad
        // that doShowBannerAd adds.
        requestAd.withLoadingAd(mopubView);
        mopubView.loadAd();
    }

    private void setMopubViewAttribute(MoPubView mopubView, String adUnitId, BannerSize bannerSize) {
        if (mopubView == null) return;
        // With autorefresh off, the view does not fetch new ads on its own after the first load.
        mopubView.setAutorefreshEnabled(false);
        // The size is mapped by Utils.getAdSize; for example HEIGHT_MEDIUM becomes HEIGHT_90.
        mopubView.setAdSize(Utils.getAdSize(bannerSize));
        mopubView.setAdUnitId(adUnitId);
    }

    @Override
    public void doLoadNativeAd(final String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener adLoadListener) {
        // A native unit can load only if init supplied a layout for it. Otherwise the load fails
        // with "no layoutRes found" and nothing is stored in mMPNativeMap.
        if (mNativeLayoutResMap != null && mNativeLayoutResMap.containsKey(adUnitId)) {
            int layoutId = mNativeLayoutResMap.get(adUnitId);
            MPNative mpNative;
            // An existing MPNative is reused, which keeps the MoPubNative and its listener from
            // the unit's first load. A new one is created only for a unit seen for the first time.
            if (mMPNativeMap.containsKey(adUnitId)) {
                mpNative = mMPNativeMap.get(adUnitId);
            } else {
                final MoPubNative moPubNative = new MoPubNative(getApplicationCtx(), adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
                    @Override
                    public void onNativeLoad(NativeAd nativeAd) {
                        notifyLoadSuccess(adUnitId, nativeAd);
                    }

                    @Override
                    public void onNativeFail(NativeErrorCode errorCode) {
                        notifyLoadError(adUnitId, Utils.convertAdError(errorCode));
                    }
                });
                mpNative = new MPNative(moPubNative);
            }

            //create a binder
            ViewBinder viewBinder = new ViewBinder.Builder(layoutId)
                    .mainImageId(R.id.adMediaView)
                    .iconImageId(R.id.adIconImg)
                    .titleId(R.id.adTitleTv)
                    .textId(R.id.adDescTv)
                    .callToActionId(R.id.adBtn)
                    .privacyInformationIconImageId(R.id.adChoices)
                    .build();
            // The binder maps the layout's view ids to ad fields. It is kept on MPNative because
            // doShowNativeAd builds the view with it, and each load replaces both the binder and
            // the renderer.
            mpNative.viewBinder = viewBinder;
            mpNative.nativeAdRenderer = new MoPubStaticNativeAdRenderer(mpNative.viewBinder);
            //register the renderer so MoPub can natively render the native ad
            mpNative.moPubNative.registerAdRenderer(mpNative.nativeAdRenderer);
            //make the native ad request
            mpNative.moPubNative.makeRequest();

            // Stored after the request is made, so a later show for this unit finds the binder
            // from the latest load.
            mMPNativeMap.put(adUnitId, mpNative);
        } else {
            LogUtil.i(TAG, "no layoutRes found: " + adUnitId);
            notifyLoadError(adUnitId, AdError.AdLoadFail.extra("no layoutRes found"));
        }

    }

    @Override
    public void doLoadInterstitialAd(final String adUnitId, RequestAd requestAd, final Adapter.IAdLoadListener adLoadListener) {
        // The interstitial is bound to the current activity, whereas banner and native loaders use
        // the application context.
        final MoPubInterstitial moPubInterstitial = new MoPubInterstitial(getCurActiviy(), adUnitId);
        moPubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                LogUtil.i(TAG, "onInterstitialLoaded: " + adUnitId);
                notifyLoadSuccess(adUnitId, interstitial);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                LogUtil.i(TAG, "onInterstitialFailed: " + adUnitId + ": " + errorCode);
                notifyLoadError(adUnitId, Utils.convertAdError(errorCode));
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                LogUtil.i(TAG, "onInterstitialShown " + adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                LogUtil.i(TAG, "onInterstitialClicked called when load");
                notifyAdClick(adUnitId);
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                LogUtil.i(TAG, "onInterstitialDismissed called when load");
                notifyAdClose(adUnitId);
            }
        });

        // Stored before load so destroyLoadingAd can release it. On success the same object is the
        // ad that doShowInterstitialAd casts and shows.
        requestAd.withLoadingAd(moPubInterstitial);
        moPubInterstitial.load();
    }

    @Override
    public void destroy(final String adUnitId) {
        // The base class cleans up first. Here only native units hold extra state, and their
        // MPNative is removed from the map and destroyed in one step.
        super.destroy(adUnitId);
        LogUtil.i(TAG, "destroy()  adunitid = " + adUnitId);
        if (mMPNativeMap.containsKey(adUnitId)) {
            mMPNativeMap.remove(adUnitId).destroy();
        }
    }

    @Override
    public boolean isValid(String adUnitId) {
        // mCacheMaps is inherited and holds loaded ads per unit. A missing entry and an expired
        // entry both give false.
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        return !mCacheMaps.get(adUnitId).isExpired();
    }

    @Override
    protected void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        // The rewarded video is shown by unit id alone, and the ResponseAd is not read.
        MoPubRewardedVideos.showRewardedVideo(adUnitId);
    }

    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainer) {
        // The ad stored on load success is the MoPubView itself.
        MoPubView mpView = (MoPubView) responseAd.getAd();
        // The container is made visible and emptied so that the banner becomes its only child.
        adContainer.setVisibility(View.VISIBLE);
        adContainer.removeAllViews();
        // A view that still has a parent cannot be added elsewhere; it is removed from its old
        // container first.
        if (mpView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mpView.getParent()).removeView(mpView);
        }
        adContainer.addView(mpView);
        // Show is reported as soon as the view is added, whereas native ads report it from the SDK
        // impression callback.
        notifyAdShow(adUnitId);
    }

    @Override
    protected void doShowNativeAd(final String adUnitId, final ResponseAd responseAd, ViewGroup adContainer, int layoutId) {
        // The binder comes from the MPNative that a load for this unit left in the map. Without
        // one, the method returns without adding a view or reporting an error.
        MPNative mpNative = mMPNativeMap.get(adUnitId);
        if (mpNative == null) {
            return;
        }
        NativeAd nativeAd = (NativeAd) responseAd.getAd();
        // Show and click come from these SDK events, so a native ad counts as shown only when the
        // SDK records an impression, not when it is added to the container.
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression(View view) {
                LogUtil.i(TAG, "onImpression: " + adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onClick(View view) {
                LogUtil.i(TAG, "onClick: " + adUnitId);
                notifyAdClick(adUnitId);
            }
        });
        // The ad view is built from the binder of the latest load for this unit.
        AdapterHelper adapterHelper = new AdapterHelper(LifecycleManager.getInstance().getApplication(), 0, 10);
        View adView = adapterHelper.getAdView(null,
                adContainer, nativeAd, mpNative.viewBinder);
        // The old content is cleared only after the new view has been built, and the ad view then
        // becomes the container's only child.
        adContainer.removeAllViews();
        adContainer.addView(adView);
    }

    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        // Only the SDK object stored with withLoadingAd is released, chosen by its type. A null
        // request, a null loading ad or any other type is ignored.
        if (requestAd == null) return;
        Object loadingAd = requestAd.getLoadingAd();
        if (loadingAd instanceof NativeAd) {
            ((NativeAd) loadingAd).destroy();
        } else if (loadingAd instanceof MoPubView) {
            ((MoPubView) loadingAd).destroy();
        } else if (loadingAd instanceof MoPubInterstitial) {
            ((MoPubInterstitial) loadingAd).destroy();
        }
    }

    @Override
    public void destroy(ResponseAd responseAd) {
        // Uses the same type dispatch as destroyLoadingAd, but on the ad delivered at load
        // success. Rewarded loads deliver null, and null matches no instanceof test, so nothing is
        // destroyed for them.
        Object ad = responseAd.getAd();
        if (ad instanceof NativeAd) {
            ((NativeAd) ad).destroy();
        } else if (ad instanceof MoPubView) {
            ((MoPubView) ad).destroy();
        } else if (ad instanceof MoPubInterstitial) {
            ((MoPubInterstitial) ad).destroy();
        }
    }

    @Override
    protected void doShowInterstitialAd(String adUnitId, ResponseAd responseAd) {
        ((MoPubInterstitial) responseAd.getAd()).show();
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainer) {
        //mopub不支持splash类型，直接回调错误
        LogUtil.e(TAG, "not support splash ad");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void reset() {
        super.reset();
        // Every native loader is destroyed before the map is cleared. The layout map is emptied as
        // well, so native loads fail until init supplies layouts again.
        for (MPNative mpNative : mMPNativeMap.values()) {
            mpNative.destroy();
        }
        mMPNativeMap.clear();
        if (mNativeLayoutResMap != null) {
            mNativeLayoutResMap.clear();
        }
        // Removes the registration made in init, so activity events stop being forwarded to MoPub.
        LifecycleManager.getInstance().getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    @Override
    public String getPlatform() {
        return Platform.MOPUB.getName();
    }

    @Override
    public String getPlatformVersion() {
        return "5.15.0.37100";
    }
}
