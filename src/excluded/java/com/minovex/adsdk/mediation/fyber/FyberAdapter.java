/*
 * Connects the Fyber Marketplace SDK (InneractiveAdManager) to the mediation layer. init starts
 * the SDK and sets privacy flags. Each load method builds an ad spot, attaches a unit controller
 * and listeners, and reports results through the inherited notify methods. Each show method takes
 * the spot back out of the ResponseAd and displays it. Rewarded, interstitial and banner ads are
 * supported, while splash and native report AdTypeNotSupport. A show must follow a successful load
 * of the same format, because it casts the stored ad and its selected controller to the types that
 * load installed.
 */
package com.minovex.adsdk.mediation.fyber;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.LifecycleManager;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.Map;

public class FyberAdapter extends MediationAdapter {
    private static final String TAG = "ADSDK_FyberAdapter";

    @Override
    public void init(Application application, String appId, IInitListener initListener, Map<String, Object> appExtras) {
        super.init(application, appId, initListener, appExtras);
        // The status callback only writes a log line for success or failure, and nothing else in
        // this class reads the status.
        InneractiveAdManager.initialize(getApplicationCtx(), appId, new OnFyberMarketplaceInitializedListener() {
            @Override
            public void onFyberMarketplaceInitialized(FyberInitStatus status) {
                if(status == FyberInitStatus.SUCCESSFULLY) {
                    LogUtil.i(TAG, "fyber  init success");
                } else {
                    LogUtil.i(TAG, "fyber  init fail " + status);
                }


            }
        });
        // GDPR consent is set to true here and stays that way until setConsent passes another
        // value. The US privacy string is a fixed literal and is not read from appExtras.
        InneractiveAdManager.setGdprConsent(true);
        InneractiveAdManager.setUSPrivacyString("1YNN");
    }

    /**
     * Besides the fullscreen controller, this load attaches a video content controller, so the
     * reward is signalled by playback completion rather than by impression or dismissal. Because
     * adUnitId is final and captured, every listener below tags its notifications with the unit
     * this call requested.
     */
    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd, final Adapter.IAdLoadListener loadListener) {
        InneractiveAdSpot incentivizedRewardSpot = InneractiveAdSpotManager.get().createSpot();

        // Create our rewarded video controller
        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();

        // Video content controller that reports playback progress and completion
        InneractiveFullscreenVideoContentController videoController = new InneractiveFullscreenVideoContentController();

        // onProgress and onPlayerError only log. A playback error therefore produces no reward
        // notification from this listener, and onCompleted is the only place in this class that
        // calls notifyRewardedVideoCompleted.
        videoController.setEventsListener(new VideoContentListener() {
            @Override
            public void onProgress(int progress, int duration) {
                LogUtil.i(TAG,"onProgress:" + progress+":"+ duration);
            }

            @Override
            public void onCompleted() {
                LogUtil.i(TAG,"onCompleted");
                notifyRewardedVideoCompleted(adUnitId);
            }

            @Override
            public void onPlayerError() {
                LogUtil.i(TAG,"onPlayerError");
            }
        });

        controller.addContentController(videoController);
        // Impression, click, display error and dismissal are forwarded to the mediation layer. The
        // internal-browser and external-app callbacks only log.
        controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdImpression:"+ adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdClicked:"+ adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdWillOpenExternalApp:"+ adUnitId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                LogUtil.i(TAG,"onAdEnteredErrorState:"+ adUnitId);
                // Display errors become AdShowFail with the SDK message prefixed. For example, a
                // message "timeout" is reported as extra "Fyber:timeout".
                notifyShowError(adUnitId,AdError.AdShowFail.extra("Fyber:"+adDisplayError.getLocalizedMessage()));
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdWillCloseInternalBrowser:"+ adUnitId);
            }

            @Override
            public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdDismissed:"+ adUnitId);
                notifyAdClose(adUnitId);
            }
        });

        // Add the controller to our ad spot
        incentivizedRewardSpot.addUnitController(controller);
        incentivizedRewardSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG, "interstitial ad loaded");
                // The spot itself is handed to notifyLoadSuccess. The show methods later expect
                // ResponseAd.getAd() to be this spot and cast it back.
                notifyLoadSuccess(adUnitId,inneractiveAdSpot);
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                LogUtil.i(TAG, "interstitial ad load fail: "+ inneractiveErrorCode);
                // Utils.convertAdError maps the SDK code to the mediation error set. For example,
                // NO_FILL becomes AdError.NoFill.
                notifyLoadError(adUnitId, Utils.convertAdError(inneractiveErrorCode));
            }
        });

        // Prepare ad spot params
        InneractiveAdRequest request = new InneractiveAdRequest(adUnitId);
        // The spot is registered on the RequestAd before requestAd is sent, so destroyLoadingAd
        // can reach and destroy it while the request is still pending.
        requestAd.withLoadingAd(incentivizedRewardSpot);

        // Request ad from Fyber servers
        incentivizedRewardSpot.requestAd(request);
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize adSize, Adapter.IAdLoadListener loadListener) {
        // Splash is rejected immediately as a load error, without creating a spot or contacting
        // the SDK.
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Uses a view-based unit controller instead of a fullscreen one. doShowBannerAd later casts
     * the selected controller to InneractiveAdViewUnitController and binds it into a container.
     */
    @Override
    public void doLoadBannerAd(final String adUnitId, RequestAd requestAd, BannerSize bannerSize, Adapter.IAdLoadListener loadListener) {
        InneractiveAdSpot adSpot = InneractiveAdSpotManager.get().createSpot();
        InneractiveAdViewUnitController bannerUnitController = new InneractiveAdViewUnitController();
        // This listener has no dismissal callback, so a banner never triggers notifyAdClose.
        // Expand, resize and collapse only log.
        bannerUnitController.setEventsListener(new InneractiveAdViewEventsListener() {
            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdImpression:"+ adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdClicked:"+ adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdWillCloseInternalBrowser:"+ adUnitId);
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdWillOpenExternalApp:"+ adUnitId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                LogUtil.i(TAG,"onAdEnteredErrorState:"+ adUnitId);
                notifyShowError(adUnitId,AdError.AdShowFail.extra("Fyber:"+adDisplayError.getLocalizedMessage()));
            }

            @Override
            public void onAdExpanded(InneractiveAdSpot inneractiveAdSpot) {
                // When expanded
                LogUtil.i(TAG,"onAdExpanded:"+ adUnitId);
            }

            @Override
            public void onAdResized(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdResized:"+ adUnitId);
            }

            @Override
            public void onAdCollapsed(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdCollapsed:"+ adUnitId);
            }
        });

        // Add the controller to our ad spot
        adSpot.addUnitController(bannerUnitController);

        // Prepare ad spot params
        InneractiveAdRequest request = new InneractiveAdRequest(adUnitId);

        adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG, "banner ad loaded");
                notifyLoadSuccess(adUnitId,inneractiveAdSpot);
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                LogUtil.i(TAG, "banner ad load fail: "+ inneractiveErrorCode);
                notifyLoadError(adUnitId, Utils.convertAdError(inneractiveErrorCode));
            }
        });
        // As with the other formats, the spot is stored as the loading ad before the request goes
        // out, so a cancel during loading can destroy it.
        requestAd.withLoadingAd(adSpot);
        adSpot.requestAd(request);
    }

    @Override
    public void doLoadNativeAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener loadListener) {
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Mirrors the rewarded load except that no video content controller is attached, so an
     * interstitial never triggers notifyRewardedVideoCompleted.
     */
    @Override
    public void doLoadInterstitialAd(final String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener loadListener) {

        InneractiveAdSpot adSpot = InneractiveAdSpotManager.get().createSpot();

        InneractiveFullscreenUnitController controller = new InneractiveFullscreenUnitController();


        controller.setEventsListener(new InneractiveFullscreenAdEventsListener() {
            @Override
            public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdImpression:"+ adUnitId);
                notifyAdShow(adUnitId);
            }

            @Override
            public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdClicked:"+ adUnitId);
                notifyAdClick(adUnitId);
            }

            @Override
            public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG,"onAdWillOpenExternalApp:"+ adUnitId);
            }

            @Override
            public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
                LogUtil.i(TAG,"onAdEnteredErrorState:"+ adUnitId);
                notifyShowError(adUnitId,AdError.AdShowFail.extra("Fyber:"+adDisplayError.getLocalizedMessage()));
            }

            @Override
            public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                //Called when an ad is closing the internal browser
                LogUtil.i(TAG,"onAdWillCloseInternalBrowser:"+ adUnitId);
            }

            @Override
            public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                // Called when an ad is being dismissed. The user will go back to your app.
                LogUtil.i(TAG,"onAdDismissed:"+ adUnitId);
                notifyAdClose(adUnitId);
            }
        });

        adSpot.addUnitController(controller);

        // Prepare ad spot params
        InneractiveAdRequest request = new InneractiveAdRequest(adUnitId);
        // Success passes the spot on as the loaded ad, and failure is translated through
        // Utils.convertAdError before being reported.
        adSpot.setRequestListener(new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
                LogUtil.i(TAG, "interstitial ad loaded");
                notifyLoadSuccess(adUnitId,inneractiveAdSpot);
            }

            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                LogUtil.i(TAG, "interstitial ad load fail: "+ inneractiveErrorCode);
                notifyLoadError(adUnitId, Utils.convertAdError(inneractiveErrorCode));
            }
        });

        requestAd.withLoadingAd(adSpot);
        adSpot.requestAd(request);
    }

    @Override
    protected void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        // Casts assume this ResponseAd came from doLoadRewardedVideoAd. A spot loaded as a banner
        // would throw ClassCastException on the controller cast.
        InneractiveAdSpot spot = (InneractiveAdSpot) responseAd.getAd();
        InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) spot.getSelectedUnitController();
        // The ad opens on whatever activity LifecycleManager currently reports as valid, not on
        // one passed in by the caller.
        controller.show(LifecycleManager.getInstance().getCurrentValidActivity());
    }

    @Override
    protected void doShowInterstitialAd(String adUnitId, ResponseAd responseAd) {
        // Same cast chain as the rewarded show. The interstitial spot also carries an
        // InneractiveFullscreenUnitController, so the cast holds for spots from
        // doLoadInterstitialAd.
        InneractiveAdSpot spot = (InneractiveAdSpot) responseAd.getAd();
        InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) spot.getSelectedUnitController();
        controller.show(LifecycleManager.getInstance().getCurrentValidActivity());

    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainerView) {
        // Unsupported formats fail at show time too, reported through notifyShowError instead of a
        // load error.
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainerView) {
        InneractiveAdSpot spot = (InneractiveAdSpot) responseAd.getAd();
        InneractiveAdViewUnitController controller = (InneractiveAdViewUnitController) spot.getSelectedUnitController();
        // The container is made visible and emptied before binding, so any views left from an
        // earlier banner are removed and only this ad occupies it.
        adContainerView.setVisibility(View.VISIBLE);
        adContainerView.removeAllViews();
        controller.bindView(adContainerView);
    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainerView, int styleId) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        // Nothing was registered, so there is nothing to release.
        if (requestAd == null) {
            return;
        }

        Object ad = requestAd.getLoadingAd();
        // The instanceof check also rejects a null loading ad and any object that is not an
        // InneractiveAdSpot.
        if (ad instanceof InneractiveAdSpot) {
            ((InneractiveAdSpot) ad).destroy();
        }
    }

    @Override
    public void destroy(ResponseAd responseAd) {
        // Same guard as destroyLoadingAd, but for an ad that has finished loading and is held in
        // the response.
        if (responseAd == null) {
            return;
        }

        Object ad = responseAd.getAd();
        if (ad instanceof InneractiveAdSpot) {
            ((InneractiveAdSpot) ad).destroy();
        }
    }

    @Override
    public void setConsent(boolean consent) {
        super.setConsent(consent);
        // Consent goes to both the base class and the SDK, replacing the true value that init set.
        InneractiveAdManager.setGdprConsent(consent);
    }

    @Override
    public boolean isValid(String adunitId) {
        // An ad is valid only if it is cached, not expired and, when it is a spot, reports ready.
        // For example, an unexpired cached spot that is not ready returns false, while an
        // unexpired cached object that is not a spot returns true.
        if (!mCacheMaps.containsKey(adunitId)) {
            return false;
        }
        ResponseAd cacheAd = mCacheMaps.get(adunitId);
        if (cacheAd.isExpired()) {
            return false;
        }
        if (cacheAd.getAd() instanceof InneractiveAdSpot) {
            return ((InneractiveAdSpot) cacheAd.getAd()).isReady();
        }
        return true;
    }

    @Override
    public String getPlatform() {
        return Platform.FYBER.getName();
    }

    @Override
    public String getPlatformVersion() {
        return "3.7.1";
    }
}
