/*
 * Connects the Mintegral (MBridge) ad SDK to the mediation framework through
 * BidderMediationAdapter. It handles rewarded video, interstitial video and banner ads, each in a
 * plain form and a bidding form, and answers splash and native requests with AdTypeNotSupport.
 * Each doLoad method builds an SDK handler or banner view and attaches a listener that turns SDK
 * callbacks into the base class's notify calls; that object is passed to notifyLoadSuccess, and
 * the matching doShow method later casts responseAd.getAd() back to the same type. Bidding loads
 * first run a BidManager auction and keep the BidResponsed in bidResponses by ad unit id, then
 * load the creative from the bid token. setBiddingResult later uses that entry to send a win or
 * loss notice.
 */
package com.minovex.adsdk.mediation.mintegral;

import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mbridge.msdk.interstitialvideo.out.MBBidInterstitialVideoHandler;
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler;
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams;
import com.mbridge.msdk.mbbid.out.BidListennning;
import com.mbridge.msdk.mbbid.out.BidLossCode;
import com.mbridge.msdk.mbbid.out.BidManager;
import com.mbridge.msdk.mbbid.out.BidResponsed;
import com.mbridge.msdk.out.BannerAdListener;
import com.mbridge.msdk.out.MBBannerView;
import com.mbridge.msdk.out.MBBidRewardVideoHandler;
import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;
import com.mbridge.msdk.out.SDKInitStatusListener;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BidderMediationAdapter;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds two pieces of state shared by the load, show and bidding-result paths: the pending bid
 * responses and the mute flag. The ad cache that isValid reads, mCacheMaps, comes from the base
 * class.
 */
public class MintegralAdapter extends BidderMediationAdapter {

    private static final String TAG = "ADSDK_Adapter.Mintegral";

    /**
     * Holds one entry per ad unit id, so a second successful bid for the same unit overwrites the
     * first, and only the latest response can receive a win or loss notice. Each bidding
     * onSuccessed adds an entry, and destroyLoadingAd, destroy and setBiddingResult remove
     * entries.
     */
    private final Map<String, BidResponsed> bidResponses = new HashMap<>();
    /**
     * Starts as false. Each video load copies it into its handler through playVideoMute, so a
     * change made by muteAd affects only loads started afterwards, not ads already loaded.
     */
    private boolean muted;

    /**
     * Reads the app key from placementIdMap under "appKey". A null map, a missing key or an empty
     * value reports AdapterInitFail without calling the SDK. Otherwise the SDK is initialised with
     * a configuration built from appid and the key, and its success or failure callback is
     * forwarded to initListener. A non-String value under "appKey" fails the cast. That exception,
     * like any other thrown during setup, is caught and reported as AdapterInitFail with the
     * exception message.
     */
    @Override
    public void initSdk(Application context, String appid, Map<String, Object> placementIdMap, IInitListener initListener) {

        try {
            String appKey = "";
            if (placementIdMap != null && placementIdMap.containsKey("appKey")) {
                appKey = (String) placementIdMap.get("appKey");
            }
            // isEmpty catches both cases: a key that is absent, where appKey keeps its initial
            // value, and a key mapped to null.
            if (TextUtils.isEmpty(appKey)) {
                initListener.onError(AdError.AdapterInitFail.extra("appKey is null"));
                return;
            }

            LogUtil.i(TAG, "appId = " + appid + "   appKey = " + appKey);
            MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            // On the success path, initListener hears about the outcome only from these SDK
            // callbacks; nothing after this call reports success.
            sdk.init(sdk.getMBConfigurationMap(appid, appKey), context, new SDKInitStatusListener() {
                @Override
                public void onInitSuccess() {
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "onInitSuccess");
                    }
                    initListener.onSuccess();
                }

                @Override
                public void onInitFail(String errorMsg) {
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "onInitFail：" + errorMsg);
                    }
                    initListener.onError(AdError.AdapterInitFail.extra(errorMsg));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            initListener.onError(AdError.AdapterInitFail.extra(e.getMessage()));
        }
    }

    /**
     * Builds a new set on each call with the fully qualified names of three SDK activity classes,
     * so a caller that changes the returned set does not affect later calls.
     */
    @Override
    public HashSet<String> getAdShowActivitySet() {
        HashSet<String> adShowActivitySet = new HashSet<>();
        adShowActivitySet.add("com.mbridge.msdk.reward.player.MBRewardVideoActivity");
        adShowActivitySet.add("com.mbridge.msdk.out.LoadingActivity");
        adShowActivitySet.add("com.mbridge.msdk.activity.MBCommonActivity");
        return adShowActivitySet;
    }


    /**
     * Loads a rewarded video without bidding. The handler itself is the ad object given to
     * notifyLoadSuccess, and doShowRewardedVideoAd and isValid cast it back to
     * MBRewardVideoHandler, so the type stored here and the types expected there must stay in
     * step. Every callback reuses getAdRequestId(requestAd), which ties SDK events to the request
     * that started this load.
     */
    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd) {
        final MBRewardVideoHandler rewardVideoHandler = new MBRewardVideoHandler(getApplicationCtx(), "", adUnitId);
        rewardVideoHandler.setRewardVideoListener(new RewardVideoListener() {
            // Only logs. Load success reaches the framework from onVideoLoadSuccess below, not
            // from this callback.
            @Override
            public void onLoadSuccess(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onLoadSuccess" + adUnitId);
                }

            }

            @Override
            public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onVideoLoadSuccess" + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), rewardVideoHandler);
            }

            // Load failures get the "Mintegral: " prefix on the error text. Show failures below
            // pass the SDK message unchanged.
            @Override
            public void onVideoLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onVideoLoadFail errorMsg:" + errorMsg);
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Mintegral: " + errorMsg));
            }

            // Reports the actual display with true. doShowRewardedVideoAd passes false to
            // notifyCallAdShow at the moment show() is merely called.
            @Override
            public void onAdShow(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onAdShow " + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }


            @Override
            public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onAdClose rewardInfo :" + "RewardName:" + rewardInfo.getRewardName() + "RewardAmout:" + rewardInfo.getRewardAmount() + " isCompleteView：" + rewardInfo.isCompleteView());
                }
                notifyAdClose(adUnitId, getAdRequestId(requestAd));
            }


            // Unlike the other callbacks, a show failure is reported by ad unit id only, without
            // the request id.
            @Override
            public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onShowFail errorMsg:" + errorMsg);
                }
                notifyShowError(adUnitId, AdError.AdShowFail.extra(errorMsg));
            }

            @Override
            public void onVideoAdClicked(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onVideoAdClicked " + adUnitId);
                }
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            // The rewarded-completion event reaches the framework only from this callback. The
            // RewardInfo delivered to onAdClose is only logged.
            @Override
            public void onVideoComplete(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onVideoComplete " + adUnitId);
                }
                notifyRewardedVideoCompleted(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onEndcardShow(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadRewardedVideoAd  " + "onEndcardShow");
                }
            }
        });


        // Applies the current mute preference before load(): muted passes 1 and unmuted passes 2.
        rewardVideoHandler.playVideoMute(muted ? 1 : 2);
        rewardVideoHandler.load();
        // Marks the request as sent once load() has been issued. The load outcome arrives later
        // through the listener.
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    /**
     * This adapter does not offer splash ads, so the load fails at once with AdTypeNotSupport;
     * doShowSplashAd does the same on the show side.
     */
    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize adSize) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    /**
     * The requested bannerSize is ignored. The view is always initialised with the fixed SDK size
     * built from 4, 50 and 320, with the close button disabled and refresh time 0. The view itself
     * is the ad object given to notifyLoadSuccess and later cast back in doShowBannerAd.
     */
    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize bannerSize) {
        final MBBannerView bannerView = new MBBannerView(getApplicationCtx());
        bannerView.init(new com.mbridge.msdk.out.BannerSize(4, 50, 320), "", adUnitId);
        bannerView.setAllowShowCloseBtn(false);
        bannerView.setRefreshTime(0);
        bannerView.setBannerAdListener(new BannerAdListener() {
            @Override
            public void onLoadFailed(MBridgeIds mBridgeIds, String errorMsg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "onLoadFailed errorMsg:" + errorMsg);
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Mintegral: " + errorMsg));
            }

            @Override
            public void onLoadSuccessed(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "onLoadSuccessed" + adUnitId);
                }
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), bannerView);
            }

            // The impression callback is what reports the banner as shown, not its attachment to a
            // container in doShowBannerAd.
            @Override
            public void onLogImpression(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "onLogImpression" + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }

            @Override
            public void onClick(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "onClick" + adUnitId);
                }

                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            // This callback and the full-screen and close-banner callbacks below only log; none of
            // them reaches the framework.
            @Override
            public void onLeaveApp(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "onLeaveApp" + adUnitId);
                }

            }

            @Override
            public void showFullScreen(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "showFullScreen" + adUnitId);
                }
            }

            @Override
            public void closeFullScreen(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "closeFullScreen" + adUnitId);
                }
            }

            @Override
            public void onCloseBanner(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBannerAd  " + "onCloseBanner" + adUnitId);
                }
            }
        });

        // Registering the view as the loading ad before load() lets destroyLoadingAd release it if
        // the request is abandoned mid-load.
        requestAd.withLoadingAd(bannerView);
        bannerView.load();
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
    }

    /**
     * Native ads are not supported, so the load fails immediately with AdTypeNotSupport.
     */
    @Override
    public void doLoadNativeAd(String adUnitId, RequestAd requestAd) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);

    }

    /**
     * Follows the same flow as the rewarded load, using the interstitial video handler. That
     * handler is the object doShowInterstitialAd and isValid cast back.
     */
    @Override
    public void doLoadInterstitialAd(final String adUnitId, final RequestAd requestAd) {
        final MBInterstitialVideoHandler mbInterstitialVideoHandler = new MBInterstitialVideoHandler(getApplicationCtx(), "", adUnitId);
        mbInterstitialVideoHandler.setInterstitialVideoListener(new InterstitialVideoListener() {
            @Override
            public void onLoadSuccess(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onLoadSuccess" + adUnitId);
                }

            }

            @Override
            public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onVideoLoadSuccess" + adUnitId);
                }

                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), mbInterstitialVideoHandler);
            }

            @Override
            public void onVideoLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onVideoLoadFail errorMsg:" + errorMsg);
                }

                notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Mintegral: " + errorMsg));
            }

            @Override
            public void onAdShow(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onAdShow " + adUnitId);
                }
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }


            @Override
            public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onAdClose " + adUnitId);
                }
                notifyAdClose(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onShowFail onShowFail:" + errorMsg);
                }
                notifyShowError(adUnitId, AdError.AdShowFail.extra(errorMsg));
            }

            @Override
            public void onVideoAdClicked(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onVideoAdClicked " + adUnitId);
                }
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            // Interstitials report no completion. This callback and onAdCloseWithIVReward below
            // only log, and only onAdClose reaches the framework when the ad ends.
            @Override
            public void onVideoComplete(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onVideoComplete " + adUnitId);
                }

            }

            @Override
            public void onAdCloseWithIVReward(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onAdCloseWithIVReward " + adUnitId);
                }
            }

            @Override
            public void onEndcardShow(MBridgeIds mBridgeIds) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadInterstitialAd  " + "onEndcardShow " + adUnitId);
                }
            }
        });
        // Muted maps to 1 and unmuted to 2, read from the field at the moment this load starts.
        mbInterstitialVideoHandler.playVideoMute(muted ? 1 : 2);
        mbInterstitialVideoHandler.load();
        notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));

    }

    /**
     * responseAd.getAd() must be the MBRewardVideoHandler stored by doLoadRewardedVideoAd; any
     * other object makes the cast throw ClassCastException. The false passed to notifyCallAdShow
     * records only that show() was called. The true from onAdShow follows when the SDK actually
     * displays the ad.
     */
    @Override
    protected void doShowRewardedVideoAd(final String adUnitId, ResponseAd responseAd) {

        ((MBRewardVideoHandler) responseAd.getAd()).show();
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    /**
     * Needs the MBInterstitialVideoHandler stored by doLoadInterstitialAd; the bid interstitial
     * handler is shown by doShowBidInterstitialAd instead.
     */
    @Override
    protected void doShowInterstitialAd(String adUnitId, ResponseAd responseAd) {
        ((MBInterstitialVideoHandler) responseAd.getAd()).show();
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainView) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);

    }

    /**
     * Places the loaded banner in adContainView. The container is forced visible and emptied, the
     * banner is detached from any earlier parent, and then it is added centred at its own size. A
     * View can have only one parent, so addView would throw IllegalStateException if the banner
     * were still attached elsewhere.
     */
    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainView) {
        MBBannerView bannerView = (MBBannerView) responseAd.getAd();
        if (adContainView.getVisibility() != View.VISIBLE) {
            adContainView.setVisibility(View.VISIBLE);
        }
        adContainView.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        // Detaching works by clearing every child of the old parent, so any other views in that
        // parent are removed along with the banner.
        if (bannerView.getParent() instanceof ViewGroup){
            ((ViewGroup) bannerView.getParent()).removeAllViews();
        }
        adContainView.addView(bannerView, layoutParams);
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);

    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainView, int adChoiceIconPosition) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Cleans up a load that has not finished. The loading object is either a banner view, which is
     * released, or a BidManager from a bidding load, whose listener is set to null, detaching the
     * onFailed and onSuccessed code of that load. A null requestAd is ignored.
     */
    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        if (requestAd == null) {
            return;
        }
        if (requestAd.getLoadingAd() instanceof MBBannerView) {
            ((MBBannerView) requestAd.getLoadingAd()).release();
        } else if (requestAd.getLoadingAd() instanceof BidManager) {
            ((BidManager) requestAd.getLoadingAd()).setBidListener(null);
        }
        // The removal is keyed by unit id, so it also drops a response stored by a newer request
        // for the same unit, and no win or loss notice is sent for that response afterwards.
        bidResponses.remove(requestAd.getUnitId());
    }


    /**
     * Releases the ad object only when it is a banner view; video handlers get no call here. The
     * request's unit id is then used to discard any stored bid response, which stops a later
     * setBiddingResult from sending a notice for it.
     */
    @Override
    public void destroy(ResponseAd responseAd) {
        if (responseAd.getAd() instanceof MBBannerView) {
            ((MBBannerView) responseAd.getAd()).release();
        }
        RequestAd requestAd = responseAd.getRequestAd();
        if (requestAd != null) {
            bidResponses.remove(requestAd.getUnitId());
        }
    }

    /**
     * An ad is valid only if it is cached in mCacheMaps under adUnitId and not expired. Video
     * handlers must also report isReady(), while any other ad object, such as a banner view,
     * counts as valid once cached. For example, a cached, unexpired rewarded handler whose
     * isReady() returns false yields false. setBiddingResult depends on this check.
     */
    @Override
    public boolean isValid(String adUnitId) {
        if (mCacheMaps.containsKey(adUnitId)) {
            ResponseAd responseAd = mCacheMaps.get(adUnitId);
            if (responseAd.isExpired()) {
                return false;
            }
            if (responseAd.getAd() instanceof MBRewardVideoHandler) {
                return ((MBRewardVideoHandler) responseAd.getAd()).isReady();
            } else if (responseAd.getAd() instanceof MBInterstitialVideoHandler) {
                return ((MBInterstitialVideoHandler) responseAd.getAd()).isReady();
            }
            return true;
        }
        return false;
    }


    @Override
    public String getPlatform() {
        return Platform.MINTEGRAL.getName();
    }

    /**
     * Returns a fixed string; the value is not read from the SDK at runtime.
     */
    @Override
    public String getPlatformVersion() {
        return "15.8.01.41200";
    }

    /**
     * Keeps the base class's handling and also records the flag locally, because the video loads
     * read it from this field.
     */
    @Override
    public void muteAd(boolean mute) {
        super.muteAd(mute);
        muted = mute;
    }

    /**
     * Loads a rewarded video through bidding, in two stages. First bid() runs an auction for
     * adUnitId; then onSuccessed loads the creative from the returned token with a bid-specific
     * handler. startTime is taken before the auction so buildBidInfo can report the time elapsed
     * since then.
     */
    @Override
    protected void doLoadBidderRewardedAd(final String adUnitId, final RequestAd requestAd, Adapter.IAdLoadListener bidderLoadListener, JSONObject doExtra) {

        final BidManager bidManager = new BidManager("", adUnitId);
        final long startTime = System.currentTimeMillis();
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBidderRewardAd onFailed:" + adUnitId + " " + msg);
                }

                notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra(msg));

            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                // The price string becomes the ecpm, falling back to 0 when it cannot be parsed:
                // "2.5" gives 2.5 and null gives 0. Token success is reported before the creative
                // loads. The response is stored so setBiddingResult can send its notice later.
                final String token = bidResponsed.getBidToken();
                final double ecpm = parseDoubleOrDefault(bidResponsed.getPrice(), 0);
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), buildBidInfo(adUnitId, ecpm, startTime));
                bidResponses.put(adUnitId, bidResponsed);

                // Built with the application from AppStatus rather than getApplicationCtx(). Its
                // type is the bid handler that doShowBidRewardedVideoAd casts back to.
                final MBBidRewardVideoHandler mbRewardVideoHandler = new MBBidRewardVideoHandler(AppStatus.getInstance().getApplication(), "", adUnitId);
                mbRewardVideoHandler.setRewardVideoListener(new RewardVideoListener() {
                    @Override
                    public void onLoadSuccess(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onLoadSuccess" + adUnitId);
                        }

                    }

                    @Override
                    public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onVideoLoadSuccess" + adUnitId);
                        }
                        // buildBidInfo runs again here, so cost_seconds now covers both the
                        // auction and the video download, unlike the value sent with
                        // notifyBidTokenLoadSuccess. Bid success is reported before load success.
                        notifyBidLoadSuccess(adUnitId, buildBidInfo(adUnitId, ecpm, startTime));
                        notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), mbRewardVideoHandler);
                    }

                    @Override
                    public void onVideoLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onVideoLoadFail errorMsg:" + errorMsg);
                        }
                        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Mintegral: " + errorMsg));
                    }

                    @Override
                    public void onAdShow(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onAdShow " + adUnitId);
                        }
                        notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
                    }


                    @Override
                    public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onAdClose rewardInfo :" + "RewardName:" + rewardInfo.getRewardName() + "RewardAmout:" + rewardInfo.getRewardAmount() + " isCompleteView：" + rewardInfo.isCompleteView());
                        }
                        notifyAdClose(adUnitId, getAdRequestId(requestAd));
                    }


                    @Override
                    public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onShowFail errorMsg:" + errorMsg);
                        }
                        // A failed show sends a loss notice with the won-but-not-shown code before
                        // reporting the show error. It uses the captured response directly, so it
                        // works even after setBiddingResult has removed the entry from
                        // bidResponses.
                        bidResponsed.sendLossNotice(AppStatus.getInstance().getApplication(), BidLossCode.bidWinButNotShow());
                        notifyShowError(adUnitId, AdError.AdShowFail.extra(errorMsg));
                    }

                    @Override
                    public void onVideoAdClicked(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onVideoAdClicked " + adUnitId);
                        }
                        notifyAdClick(adUnitId, getAdRequestId(requestAd));
                    }

                    @Override
                    public void onVideoComplete(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onVideoComplete " + adUnitId);
                        }
                        notifyRewardedVideoCompleted(adUnitId, getAdRequestId(requestAd));
                    }

                    @Override
                    public void onEndcardShow(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderRewardVideoAd  " + "onEndcardShow");
                        }
                    }
                });

                // The creative is tied to the won bid through its token; the outcome arrives
                // through the listener above.
                mbRewardVideoHandler.loadFromBid(token);
            }
        });
        bidManager.bid();

        LogUtil.i(TAG, "doLoadBidderRewardAd load start");

        // Recording the BidManager as the loading ad lets destroyLoadingAd clear its listener.
        // Here this happens after bid() has been called.
        requestAd.withLoadingAd(bidManager);
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));

    }

    /**
     * Follows the same two-stage flow as the rewarded bidding load and ends in a bid interstitial
     * handler that doShowBidInterstitialAd casts back. Unlike the rewarded path, its onShowFail
     * sends no loss notice.
     */
    @Override
    protected void doLoadBidderInterstitialAd(final String adUnitId, final RequestAd requestAd, IAdLoadListener bidderLoadListener, JSONObject doExtra) {
        final BidManager bidManager = new BidManager("", adUnitId);
        final long startTime = System.currentTimeMillis();
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBidderInterAd onFailed:" + adUnitId + " " + msg);
                }

                notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra(msg));

            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                final String token = bidResponsed.getBidToken();
                final double ecpm = parseDoubleOrDefault(bidResponsed.getPrice(), 0);
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), buildBidInfo(adUnitId, ecpm, startTime));
                bidResponses.put(adUnitId, bidResponsed);

                final MBBidInterstitialVideoHandler mbInterstitialVideoHandler = new MBBidInterstitialVideoHandler(AppStatus.getInstance().getApplication(), "", adUnitId);
                mbInterstitialVideoHandler.setInterstitialVideoListener(new InterstitialVideoListener() {
                    @Override
                    public void onLoadSuccess(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onLoadSuccess" + adUnitId);
                        }

                    }

                    @Override
                    public void onVideoLoadSuccess(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onVideoLoadSuccess" + adUnitId);
                        }
                        // As in the rewarded path, the bid info is rebuilt at this point, so its
                        // elapsed time includes the creative load.
                        notifyBidLoadSuccess(adUnitId, buildBidInfo(adUnitId, ecpm, startTime));
                        notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), mbInterstitialVideoHandler);
                    }

                    @Override
                    public void onVideoLoadFail(MBridgeIds mBridgeIds, String errorMsg) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onVideoLoadFail errorMsg:" + errorMsg);
                        }
                        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Mintegral: " + errorMsg));
                    }

                    @Override
                    public void onAdShow(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onAdShow " + adUnitId);
                        }
                        notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
                    }


                    @Override
                    public void onAdClose(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onAdClose " + adUnitId);
                        }
                        notifyAdClose(adUnitId, getAdRequestId(requestAd));
                    }

                    @Override
                    public void onShowFail(MBridgeIds mBridgeIds, String errorMsg) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onShowFail onShowFail:" + errorMsg);
                        }
                        notifyShowError(adUnitId, AdError.AdShowFail.extra(errorMsg));
                    }

                    @Override
                    public void onVideoAdClicked(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onVideoAdClicked " + adUnitId);
                        }
                        notifyAdClick(adUnitId, getAdRequestId(requestAd));
                    }

                    @Override
                    public void onVideoComplete(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onVideoComplete " + adUnitId);
                        }
                    }

                    @Override
                    public void onAdCloseWithIVReward(MBridgeIds mBridgeIds, RewardInfo rewardInfo) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onAdCloseWithIVReward " + adUnitId);
                        }
                    }

                    @Override
                    public void onEndcardShow(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBiddingInterstitialAd  " + "onEndcardShow " + adUnitId);
                        }
                    }
                });

                mbInterstitialVideoHandler.loadFromBid(token);
            }
        });
        bidManager.bid();

        LogUtil.i(TAG, "doLoadBidderRewardAd load start");

        requestAd.withLoadingAd(bidManager);
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }


    @Override
    protected void doLoadBidderNativeAd(String adUnitId, RequestAd requestAd, IAdLoadListener bidderLoadListener, JSONObject doExtra) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    /**
     * The auction is requested for a fixed 320 by 50 banner, and the creative view uses the same
     * fixed SDK size as doLoadBannerAd, so bannerSize is ignored here as well. The view is the
     * object doShowBidBannerAd casts back.
     */
    @Override
    protected void doLoadBidderBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize bannerSize, final IAdLoadListener bidderLoadListener, JSONObject doExtra) {
        final BidManager bidManager = new BidManager(new BannerBidRequestParams("", adUnitId, 320, 50));
        final long startTime = System.currentTimeMillis();
        bidManager.setBidListener(new BidListennning() {
            @Override
            public void onFailed(String msg) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "doLoadBidderBannerAd onFailed:" + adUnitId + " " + msg);
                }

                notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra(msg));

            }

            @Override
            public void onSuccessed(BidResponsed bidResponsed) {
                final String token = bidResponsed.getBidToken();
                final double ecpm = parseDoubleOrDefault(bidResponsed.getPrice(), 0);
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), buildBidInfo(adUnitId, ecpm, startTime));
                bidResponses.put(adUnitId, bidResponsed);

                final MBBannerView bannerView = new MBBannerView(getApplicationCtx());
                bannerView.init(new com.mbridge.msdk.out.BannerSize(4, 50, 320), "", adUnitId);
                bannerView.setAllowShowCloseBtn(false);
                bannerView.setRefreshTime(0);
                bannerView.setBannerAdListener(new BannerAdListener() {
                    @Override
                    public void onLoadFailed(MBridgeIds mBridgeIds, String errorMsg) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "onLoadFailed errorMsg:" + errorMsg);
                        }
                        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Mintegral: " + errorMsg));
                    }

                    @Override
                    public void onLoadSuccessed(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "onLoadSuccessed" + adUnitId);
                        }

                        // Bid success is reported before load success, with cost_seconds covering
                        // the auction plus the banner load.
                        notifyBidLoadSuccess(adUnitId, buildBidInfo(adUnitId, ecpm, startTime));
                        notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), bannerView);
                    }

                    @Override
                    public void onLogImpression(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "onLogImpression" + adUnitId);
                        }
                        notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
                    }

                    @Override
                    public void onClick(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "onClick" + adUnitId);
                        }

                        notifyAdClick(adUnitId, getAdRequestId(requestAd));
                    }

                    @Override
                    public void onLeaveApp(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "onLeaveApp" + adUnitId);
                        }

                    }

                    @Override
                    public void showFullScreen(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "showFullScreen" + adUnitId);
                        }
                    }

                    @Override
                    public void closeFullScreen(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "closeFullScreen" + adUnitId);
                        }
                    }

                    @Override
                    public void onCloseBanner(MBridgeIds mBridgeIds) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "doLoadBidderBannerAd  " + "onCloseBanner" + adUnitId);
                        }
                    }
                });

                // Hands the banner view to requestAd as its loading ad, matching the MBBannerView
                // branch that destroyLoadingAd checks first, so that branch can release the view.
                requestAd.withLoadingAd(bannerView);
                bannerView.loadFromBid(token);
            }
        });

        // Unlike the video bidding loads, the BidManager is registered before bid() is called, so
        // a destroyLoadingAd during the auction can find it.
        requestAd.withLoadingAd(bidManager);
        bidManager.bid();

        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }

    /**
     * Ads loaded from a bid are shown with showFromBid on the bid handler stored by the bidding
     * load. A handler from the plain load would fail this cast.
     */
    @Override
    protected void doShowBidRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        ((MBBidRewardVideoHandler) responseAd.getAd()).showFromBid();
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    /**
     * Requires the MBBidInterstitialVideoHandler created in doLoadBidderInterstitialAd's
     * onSuccessed.
     */
    @Override
    protected void doShowBidInterstitialAd(String adUnitId, ResponseAd responseAd) {

        ((MBBidInterstitialVideoHandler) responseAd.getAd()).showFromBid();
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    /**
     * Handles the container the same way as doShowBannerAd, applied to the banner view loaded from
     * a bid token.
     */
    @Override
    protected void doShowBidBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup adContainView) {

        MBBannerView bannerView = (MBBannerView) responseAd.getAd();
        if (adContainView.getVisibility() != View.VISIBLE) {
            adContainView.setVisibility(View.VISIBLE);
        }
        adContainView.removeAllViews();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        if (bannerView.getParent() instanceof ViewGroup){
            ((ViewGroup) bannerView.getParent()).removeAllViews();
        }
        adContainView.addView(bannerView, layoutParams);

        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowBidNativeAd(String adUnitId, ViewGroup adContainView, int adChoiceIconPosition, ResponseAd responseAd) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Builds the bid report sent with notifyBidTokenLoadSuccess and notifyBidLoadSuccess. Despite
     * its key, cost_seconds holds milliseconds: with startTime 1000 and a current time of 3500 it
     * stores 2500. winbidder is always this adapter's platform name. Any exception from put is
     * caught and printed, and the object built so far is still returned.
     */
    JSONObject buildBidInfo(String adUnitId, Double ecpm, long startTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adunitid", adUnitId);
            jsonObject.put("ecpm", ecpm);
            jsonObject.put("winbidder", Platform.MINTEGRAL.getName());
            jsonObject.put("cost_seconds", System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Sends the stored bid response's win or loss notice for the unit. When the cached ad is no
     * longer valid, the method returns before touching bidResponses, which leaves the entry for a
     * destroy path to remove. A loss always carries the price-not-highest code, whatever winBidder
     * and ecpm are.
     */
    @Override
    public void setBiddingResult(String adUnitId, boolean isWin, Platform winBidder, double ecpm) {
        super.setBiddingResult(adUnitId, isWin, winBidder, ecpm);
        if (!isValid(adUnitId)) { // 广告无效，是否需要销毁，不处理直接返回
            return;
        }
        // remove returns the stored response and clears the entry in one step, so each response
        // gets at most one notice, and a repeat call for the unit finds null and returns.
        BidResponsed bidResponsed = bidResponses.remove(adUnitId);
        if (bidResponsed == null) {
            return;
        }

        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "setBiddingResult：adUnitId：" + adUnitId + " success：" + isWin + " Platform：" + (winBidder == null ? "null" : winBidder.getName()) + " ecpm：" + ecpm);
        }
        if (isWin) {
            bidResponsed.sendWinNotice(AppStatus.getInstance().getApplication());

        } else {
            bidResponsed.sendLossNotice(AppStatus.getInstance().getApplication(), BidLossCode.bidPriceNotHighest());

        }

    }

    /**
     * Catches every exception, so a null price (NullPointerException) and text such as "n/a"
     * (NumberFormatException) both return defaultValue. Surrounding whitespace is allowed: " 3.0 "
     * parses to 3.0 because parseDouble trims it.
     */
    private double parseDoubleOrDefault(String priceStr, double defaultValue) {
        try {
            return Double.parseDouble(priceStr);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
