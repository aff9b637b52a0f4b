/*
 * Connects the ad SDK from com.amazon.device.ads to the shared MediationAdapter flow, and handles
 * only banner and interstitial formats. Rewarded, splash and native requests are refused with
 * AdTypeNotSupport. Loading takes two stages: a DTBAdRequest bid is made first, and its price
 * point is mapped to a price and reported as a bid token. The bid info is then handed to a
 * DTBAdView or an ApsAdInterstitial to fetch the creative. The two listener classes carry the
 * request id, price and start time from the bid callback into the later SDK events, and turn them
 * into the base class's load, show, click and close notifications. The show methods read the ad
 * back from ResponseAd.getAd() and act only when it has the expected type.
 */
package com.minovex.adsdk.mediation.aps;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdInterstitialListener;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.SDKUtilities;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.ExecutorUtils;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.GDPRSupports;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class ApsAdapter extends MediationAdapter {
    private static final String TAG = "ADSDK_ApsAdapter";

    /**
     * If AdRegistration is already initialized, success is reported at once and nothing is
     * registered again. Otherwise the app key is registered, the host's test and log switches are
     * copied to the SDK, and success is reported synchronously. Below API 19 the listener gets
     * onError instead and the SDK is not touched.
     */
    @Override
    public void initSdk(final Application application, final String appkey, Map<String, Object> paramExt, final IInitListener listener) {
        LogUtil.i(TAG, "Aps init start");
        if (isNotSupport()) {
            listener.onError(AdError.AdapterInitFail.extra("Aps init fail: Build VERSION is lower than 19"));
            LogUtil.i(TAG, "Aps init fail: Build VERSION is lower than 19");
            return;
        }

        if (AdRegistration.isInitialized()) {
            listener.onSuccess();
            return;
        }

        AdRegistration.getInstance(appkey, application);
        AdRegistration.enableTesting(BaseMinovexAd.isTestMode());
        AdRegistration.enableLogging(BaseMinovexAd.isShowLog());
        // Consent is set only when GDPRSupports.support returns true for the application, and then
        // always to EXPLICIT_YES. The call is handed to ExecutorUtils and is not awaited, so it
        // has no set order against the onSuccess call below it.
        if (GDPRSupports.support(application)) {
            ExecutorUtils.runExecutorService(new Runnable() {
                @Override
                public void run() {
                    AdRegistration.setConsentStatus(AdRegistration.ConsentStatus.EXPLICIT_YES);
                }
            });
        }
        LogUtil.i(TAG, "Aps init success");
        listener.onSuccess();

    }


    /**
     * A new set is built on each call, so callers can change it without affecting later calls. It
     * holds the class names of two of the SDK's own activities.
     */
    @Override
    public HashSet<String> getAdShowActivitySet() {
        HashSet<String> hashSet = new HashSet<>();
        hashSet.add("com.amazon.device.ads.DTBInterstitialActivity");
        hashSet.add("com.amazon.device.ads.DTBAdActivity");
        return hashSet;
    }

    @Override
    public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd) {
        LogUtil.i(TAG, "not support reward now");
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }


    @Override
    public void doLoadSplashAd(final String adUnitId, final RequestAd requestAd, AdSize adSize) {
        LogUtil.i(TAG, "not support splash now");
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }


    /**
     * The bid always asks for a fixed 320x50 slot and bannerSize is never read. A price and a bid
     * token are reported only when the bid response carries a price point.
     */
    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize bannerSize) {

        if (isNotSupport()) {
            LogUtil.i(TAG, "Aps BannerAd load fail: Build VERSION is lower than 19");
            notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport.extra("Aps：Build VERSION is lower than 19"));
            return;
        }

        // Taken before the bid request, so the bid-token report times the whole round trip. For
        // example, a start at 1000 ms and a callback at 1350 ms gives cost_seconds 350, a value in
        // milliseconds.
        final long startRequestingTime = System.currentTimeMillis();
        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize(320, 50, adUnitId));
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(com.amazon.device.ads.AdError adError) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "Banner DTBAdRequest onFailure:" + adUnitId + ":" + adError.getCode() + ":" + adError.getMessage());
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), convertAdError(adUnitId, adError.getCode(), adError.getMessage()));
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // Everything in this callback runs inside the try, so an exception from
                // SDKUtilities, the price mapping or the view is reported as the same "Couldn't
                // construct DTBAdView" load error.
                try {

                    String bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
                    final BannerAdListener listener = new BannerAdListener(adUnitId);
                    listener.setRequestId(getAdRequestId(requestAd));

                    String pricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
                    // Without a price point, no price is set and no bid token is reported, but the
                    // creative is still fetched. The listener then reports a null price.
                    if (pricePoint != null) {
                        double price = PricePointMapping.getInstance().getPrice(pricePoint);
                        listener.setPricePoint(price);
                        notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), getJsonObject(adUnitId, price, startRequestingTime));
                    }

                    // This check runs after the bid token has been reported, so a bid token can be
                    // sent and the load can still end in an error here.
                    Activity activity = getCurActivity();
                    if (activity == null) {
                        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("activity is null"));
                        return;
                    }

                    // The view is built on the application context. The activity is used only for
                    // recordLoadWithActivityUnit. withLoadingAd stores the view on the request
                    // before fetchAd runs, so destroyLoadingAd can release it if the request is
                    // dropped while the creative loads.
                    DTBAdView adView = new DTBAdView(getApplicationCtx(), listener);
                    requestAd.withLoadingAd(adView);
                    adView.fetchAd(bidInfo);
                    recordLoadWithActivityUnit(activity, adUnitId);

                } catch (Exception e) {
                    notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Couldn't construct DTBAdView"));
                }

            }
        });
        // Called once loadAd has been started, whatever outcome the callback reports later.
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }


    @Override
    public void doLoadNativeAd(final String adUnitId, final RequestAd requestAd) {
        LogUtil.i(TAG, "not support native now");
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);

    }

    /**
     * Follows the same bid-then-fetch steps as the banner path, but the creative is an
     * ApsAdInterstitial built on the current activity. It is not stored through withLoadingAd.
     */
    @Override
    public void doLoadInterstitialAd(final String adUnitId, final RequestAd requestAd) {
        if (isNotSupport()) {
            LogUtil.i(TAG, "Aps InterstitialAd load fail: Build VERSION is lower than 19");
            notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport.extra("Aps：Build VERSION is lower than 19"));
            return;
        }

        final long startRequestingTime = System.currentTimeMillis();

        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(adUnitId));
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(com.amazon.device.ads.AdError adError) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "Interstitial DTBAdRequest onFailure:" + adUnitId + ":" + adError.getCode() + ":" + adError.getMessage());
                }
                notifyLoadError(adUnitId, getAdRequestId(requestAd), convertAdError(adUnitId, adError.getCode(), adError.getMessage()));
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // Unlike the banner path, these calls sit outside the try block, so an exception
                // from them leaves the callback instead of becoming a load error.
                String bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
                final InterstitialAdListener listener = new InterstitialAdListener(adUnitId);
                listener.setRequestId(getAdRequestId(requestAd));

                String pricePoint = SDKUtilities.getPricePoint(dtbAdResponse);
                if (pricePoint != null) {
                    double price = PricePointMapping.getInstance().getPrice(pricePoint);
                    listener.setPricePoint(price);
                    notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), getJsonObject(adUnitId, price, startRequestingTime));
                }

                Activity activity = getCurActivity();
                if (activity==null){
                    notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("activity is null"));
                    return;
                }


                try {
                    ApsAdInterstitial dtbAdInterstitial = new ApsAdInterstitial(activity, listener);
                    // Set before fetchAd because onAdLoaded receives only a View. The listener
                    // needs this object already in place to pass it to notifyLoadSuccess.
                    listener.setDtbAdInterstitial(dtbAdInterstitial);
                    dtbAdInterstitial.fetchAd(bidInfo);
                    recordLoadWithActivityUnit(activity, adUnitId);

                } catch (Exception e) {
                    notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdLoadFail.extra("Couldn't construct ApsAdInterstitial"));

                }

            }
        });
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }


    @Override
    protected void doShowRewardedVideoAd(final String adUnitId, final ResponseAd responseAd) {
        LogUtil.i(TAG, "not support reward now");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Shown with the application context. notifyCallAdShow is sent as soon as show returns, while
     * the impression itself is reported later from InterstitialAdListener.onAdOpen.
     */
    @Override
    protected void doShowInterstitialAd(final String adUnitId, final ResponseAd responseAd) {
        if (isNotSupport()) {
            LogUtil.i(TAG, "Aps InterstitialAd show fail: Build VERSION is lower than 19");
            notifyShowError(adUnitId, AdError.AdTypeNotSupport.extra("Aps：Build VERSION is lower than 19"));
            return;
        }

        Object ad = responseAd.getAd();

        if (ad == null) {
            LogUtil.i(TAG, "Aps InterstitialAd show fail: responseAd.getAd() is null");
            notifyShowError(adUnitId, AdError.AdShowFail.extra("Aps：responseAd.getAd() is null"));
            return;
        }

        if (ad instanceof ApsAdInterstitial) {
            ((ApsAdInterstitial) ad).show(getApplicationCtx());
            notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "Aps InterstitialAd show success");
            }

        }
    }

    @Override
    protected void doShowSplashAd(final String adUnitId, final ResponseAd responseAd, final ViewGroup container) {
        LogUtil.i(TAG, "not support splash now");
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * The container is made visible and emptied before the ad is added, so it ends up holding only
     * this ad view, centered at its own size. The impression is reported later from
     * BannerAdListener.onImpressionFired.
     */
    @Override
    protected void doShowBannerAd(final String adUnitId, final ResponseAd responseAd, final ViewGroup container) {
        if (isNotSupport()) {
            LogUtil.i(TAG, "Aps BannerAd show fail: Build VERSION is lower than 19");
            notifyShowError(adUnitId, AdError.AdTypeNotSupport.extra("Aps：Build VERSION is lower than 19"));
            return;
        }

        Object ad = responseAd.getAd();

        if (ad == null) {
            LogUtil.i(TAG, "Aps BannerAd show fail: responseAd.getAd() is null");
            notifyShowError(adUnitId, AdError.AdShowFail.extra("Aps：responseAd.getAd() is null"));
            return;
        }

        if (ad instanceof DTBAdView) {
            DTBAdView adView = (DTBAdView) ad;
            container.setVisibility(View.VISIBLE);
            container.removeAllViews();
            // A view can have only one parent, and addView throws IllegalStateException otherwise;
            // only the ad is removed from the old parent.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
        }
    }

    @Override
    protected void doShowNativeAd(final String adUnitId, final ResponseAd responseAd, final ViewGroup container, int type) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }


    /**
     * The base class cleanup runs first. Only the banner path stores a loading ad through
     * withLoadingAd, so a DTBAdView is the only type this method needs to destroy.
     */
    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        super.destroyLoadingAd(requestAd);
        Object loadingAd = requestAd.getLoadingAd();
        if (loadingAd == null) {
            return;
        }
        if (loadingAd instanceof DTBAdView) {
            ((DTBAdView) loadingAd).destroy();
        }

    }

    /**
     * Only a DTBAdView is released here. An ApsAdInterstitial or a null ad returns without any
     * call.
     */
    @Override
    public void destroy(ResponseAd responseAd) {
        Object ad = responseAd.getAd();
        if (ad == null) {
            return;
        }
        if (ad instanceof DTBAdView) {
            ((DTBAdView) ad).destroy();
        }
    }

    /**
     * True only when mCacheMaps has an entry for the unit and that entry has not expired. The
     * containsKey check makes a unit with no entry return false before get is called.
     */
    @Override
    public boolean isValid(String adUnitId) {
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        return !mCacheMaps.get(adUnitId).isExpired();
    }


    @Override
    public String getPlatform() {
        return Platform.APS.getName();
    }


    /**
     * True below API 19 (KITKAT). Init, both load methods and both show methods check it first.
     */
    private boolean isNotSupport() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }


    /**
     * Holds the request id and price point set in the bid callback, so the view's later events can
     * report against the right request. Clicks are reported from onAdOpen and the impression from
     * onImpressionFired. onAdClicked and onAdClosed report nothing.
     */
    class BannerAdListener implements DTBAdBannerListener {

        final String mAdUnitId;
        Double mPricePoint;
        String mRequestId;

        public void setPricePoint(Double pricePoint) {
            mPricePoint = pricePoint;
        }

        public void setRequestId(String requestId) {
            mRequestId = requestId;
        }

        public BannerAdListener(String adUnitId) {
            mAdUnitId = adUnitId;
            // This start time is taken when the listener is created inside the bid callback, after
            // the bid has returned. The cost_seconds sent from onAdLoaded therefore covers only
            // the creative fetch, while the bid-token report times from before the bid.
            mStartRequestingTime = System.currentTimeMillis();
        }

        long mStartRequestingTime;


        @Override
        public void onAdLoaded(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdLoaded:" + mAdUnitId);
            }
            // The bid-load report goes out before the load success and uses the same price, which
            // is null when the bid had no price point.
            notifyBidLoadSuccess(mAdUnitId, getJsonObject(mAdUnitId, mPricePoint, mStartRequestingTime));
            // The View handed over by the SDK is passed on as the loaded ad.
            notifyLoadSuccess(mAdUnitId, mRequestId, view);
        }

        @Override
        public void onAdFailed(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdFailed:" + mAdUnitId);
            }
            notifyLoadError(mAdUnitId, mRequestId, AdError.AdLoadFail);
        }

        @Override
        public void onAdLeftApplication(View view) {
            LogUtil.i(TAG, "onAdLeftApplication:" + mAdUnitId);
        }

        @Override
        public void onAdOpen(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdOpen:" + mAdUnitId);
            }
            notifyAdClick(mAdUnitId, mRequestId);
        }

        @Override
        public void onAdClosed(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdClosed:" + mAdUnitId);
            }
        }

        @Override
        public void onImpressionFired(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onImpressionFired:" + mAdUnitId);
            }
            notifyAdShowReceived(mAdUnitId, mRequestId, true);
        }


        @Override
        public void onAdClicked(View view) {
        }
    }


    /**
     * Three SDK codes map to shared errors. Any other code falls through to a generic AdLoadFail
     * whose extra carries the code and message. For example, code X with message m gives
     * "aps:errorCode=X:msg=m".
     */
    public static AdError convertAdError(String adUnitId, com.amazon.device.ads.AdError.ErrorCode errorCode, String message) {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "onLoadFail: " + adUnitId + ": " + errorCode);
        }
        switch (errorCode) {
            case NO_FILL:
                return AdError.NoFill;
            case NETWORK_TIMEOUT:
                return AdError.Timeout;
            case NETWORK_ERROR:
                return AdError.NetwrokError;
        }
        return AdError.AdLoadFail.extra("aps:errorCode=" + errorCode + ":msg=" + message);
    }


    /**
     * Holds the request id, price point and the ApsAdInterstitial to hand over on load. The
     * impression is reported from onAdOpen, the click from onAdLeftApplication and the close from
     * onAdClosed. onImpressionFired and onAdClicked report nothing, which is the reverse of the
     * banner listener's impression split.
     */
    class InterstitialAdListener implements DTBAdInterstitialListener {

        final String mAdUnitId;
        Double mPricePoint;
        String mRequestId;
        ApsAdInterstitial mDtbAdInterstitial;

        public void setPricePoint(Double pricePoint) {
            mPricePoint = pricePoint;
        }

        public void setRequestId(String requestId) {
            mRequestId = requestId;
        }

        public void setDtbAdInterstitial(ApsAdInterstitial dtbAdInterstitial) {
            mDtbAdInterstitial = dtbAdInterstitial;
        }

        /**
         * As in the banner listener, the start time is taken after the bid has returned, so the
         * later cost_seconds measures only the creative fetch.
         */
        public InterstitialAdListener(String adUnitId) {
            mAdUnitId = adUnitId;
            mStartRequestingTime = System.currentTimeMillis();
        }

        long mStartRequestingTime;


        @Override
        public void onAdLoaded(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdLoaded:" + mAdUnitId);
            }
            notifyBidLoadSuccess(mAdUnitId, getJsonObject(mAdUnitId, mPricePoint, mStartRequestingTime));
            // The stored ApsAdInterstitial is passed as the loaded ad, not the View argument. This
            // is why setDtbAdInterstitial must run before fetchAd.
            notifyLoadSuccess(mAdUnitId, mRequestId, mDtbAdInterstitial);
        }

        @Override
        public void onAdFailed(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdFailed:" + mAdUnitId);
            }
            notifyLoadError(mAdUnitId, mRequestId, AdError.AdLoadFail);
        }

        @Override
        public void onAdLeftApplication(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdLeftApplication:" + mAdUnitId);
            }
            //中途点击
            notifyAdClick(mAdUnitId, mRequestId);
        }

        @Override
        public void onAdOpen(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdOpen:" + mAdUnitId);
            }
            notifyAdShowReceived(mAdUnitId, mRequestId, true);
        }

        @Override
        public void onAdClosed(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onAdClosed:" + mAdUnitId);
            }
            notifyAdClose(mAdUnitId, mRequestId);
        }

        @Override
        public void onImpressionFired(View view) {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "onImpressionFired:" + mAdUnitId);
            }
        }


        @Override
        public void onAdClicked(View view) {
        }
    }


    /**
     * Builds the report for the bid-token and bid-load notifications. A null price goes to
     * JSONObject.put(String, Object), which removes the key, so "ecpm" is absent when no price
     * point came back. On an exception the partly filled object is still returned.
     */
    JSONObject getJsonObject(String adUnitId, Double price, long startRequestingTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adunitid", adUnitId);
            jsonObject.put("ecpm", price);
            jsonObject.put("winbidder", Platform.APS.getName());
            // Elapsed time in milliseconds since the given start. The bid-token and bid-load
            // reports pass different start times.
            jsonObject.put("cost_seconds", System.currentTimeMillis() - startRequestingTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns a constant string rather than asking the SDK at run time.
     */
    @Override
    public String getPlatformVersion() {
        return "9.4.2.41200";
    }
}
