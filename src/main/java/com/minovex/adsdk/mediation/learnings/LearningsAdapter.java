/*
 * Bridges a third-party ad network SDK into the mediation framework, supporting only banner and
 * interstitial formats. Rewarded video, splash and native requests are answered at once with
 * AdTypeNotSupport. Each banner or interstitial load creates a fresh SDK ad object, attaches a
 * listener that turns SDK callbacks into the base class's notify calls, starts the load, and then
 * reports the bid request. The show methods and destroy later cast ResponseAd.getAd() back to the
 * AdView or InterstitialAd types created here, and initSdk configures and initializes the SDK
 * before any load.
 */
package com.minovex.adsdk.mediation.learnings;

import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.minovex.adsdk.common.AdGaid;
import com.minovex.adsdk.common.AdLuid;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.learnings.AdListener;
import com.minovex.learnings.Learnings;
import com.minovex.learnings.banner.AdView;
import com.minovex.learnings.interstitial.InterstitialAd;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class LearningsAdapter extends MediationAdapter {
    private static final String TAG = "ADSDK_Adapter.Learnings";

    /**
     * The debug flag, luid and gaid are set before initializeSdk so the SDK has them when it
     * starts; onSuccess is reported right after initializeSdk returns, without waiting for any SDK
     * callback.
     */
    @Override
    public void initSdk(Application application, String appId, Map<String, Object> map, IInitListener listener) {
        Learnings.setDebug(BaseMinovexAd.isShowLog());
        Learnings.setLuid(AdLuid.getInstance().getLuid(application));
        Learnings.setGaid(AdGaid.getInstance().getGaid(application));
        Learnings.initializeSdk(application, appId);
        listener.onSuccess();
    }

    /**
     * Returns a new set holding a single activity class name, the SDK's interstitial activity.
     */
    @Override
    public HashSet<String> getAdShowActivitySet() {
        HashSet<String> activitySet = new HashSet<>();
        activitySet.add("com.minovex.learnings.interstitial.InterstitialActivity");
        return activitySet;
    }

    /**
     * An ad unit counts as valid only if a cached response exists and has not expired; an
     * interstitial must also pass the SDK's own isValid check, while a cached, unexpired banner
     * passes with no further check.
     */
    @Override
    public boolean isValid(final String adUnitId) {
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        ResponseAd responseAd = mCacheMaps.get(adUnitId);
        if (responseAd.isExpired()) {
            return false;
        }
        if(responseAd.getAd() instanceof InterstitialAd) {
            return ((InterstitialAd)responseAd.getAd()).isValid();
        }
        return true;
    }

    /**
     * Maps SDK error codes onto framework errors: code 4 becomes NoFill and code 3 becomes
     * NetwrokError, each with a warning log, and any other code becomes AdLoadFail carrying the
     * code and message text, so code 7 yields an extra containing "errorCode=7". A null error
     * gives AdLoadFail with the text "unKown".
     */
    public static AdError buildAdError(String adUnitId, com.minovex.learnings.AdError e) {
        AdError error;
        if (e == null) {
            error = AdError.AdLoadFail.extra("unKown");

        } else {
            if (e.getErrorCode() == 4) { //暂无广告填充
                LogUtil.w(TAG, "no fill: " + adUnitId);
                error = AdError.NoFill;
            } else if (e.getErrorCode() == 3) { //网络错误
                LogUtil.w(TAG, "network error: " + adUnitId);
                error = AdError.NetwrokError;
            } else {
                error = AdError.AdLoadFail.extra("learnings: errorCode=" + e.getErrorCode() + "   msg =  " + e.getErrorMsg());
            }
        }
        return error;
    }

    @Override
    public String getPlatform() {
        return Platform.LEARNINGS.getName();
    }

    /**
     * Unsupported formats fail the load immediately through notifyLoadError with AdTypeNotSupport;
     * splash and native below do the same.
     */
    @Override
    public void doLoadRewardedVideoAd(String adUnitId, RequestAd requestAd) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize size) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd, BannerSize size) {
        // The banner always requests the SDK's BANNER size, and the BannerSize argument is never
        // consulted.
        final AdView adView = new AdView(getApplicationCtx());
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(com.minovex.learnings.core.AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The SDK's price becomes the ecpm in the bid info, which is reported as both a
                // bid-token success and a bid success before the ad object itself goes to
                // notifyLoadSuccess.
                JSONObject bidInfo = buildBidInfo(adUnitId, adView.getPrice());
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), bidInfo);
                notifyBidLoadSuccess(adUnitId, bidInfo);
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), adView);
            }

            @Override
            public void onAdFailedToLoad(com.minovex.learnings.AdError adError) {
                notifyLoadError(adUnitId, getAdRequestId(requestAd), buildAdError(adUnitId, adError));
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClick() {
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onAdShow() {
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }
        });
        // notifyBidRequest runs only after loadAd has been started, so any listener callback fired
        // synchronously inside loadAd would reach the base class before the bid request does.
        adView.loadAd();
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    public void doLoadNativeAd(String adUnitId, RequestAd requestAd) {
        notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadInterstitialAd(final String adUnitId, final RequestAd requestAd) {
        final InterstitialAd interstitialAd = new InterstitialAd(getApplicationCtx());
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                JSONObject bidInfo = buildBidInfo(adUnitId, interstitialAd.getPrice());
                notifyBidTokenLoadSuccess(adUnitId, getAdRequestId(requestAd), bidInfo);
                notifyBidLoadSuccess(adUnitId, bidInfo);
                notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), interstitialAd);
            }

            @Override
            public void onAdFailedToLoad(com.minovex.learnings.AdError adError) {
                notifyLoadError(adUnitId, getAdRequestId(requestAd), buildAdError(adUnitId, adError));
            }

            // Only the interstitial forwards close events; the banner listener's onAdClosed is
            // empty.
            @Override
            public void onAdClosed() {
                notifyAdClose(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onAdClick() {
                notifyAdClick(adUnitId, getAdRequestId(requestAd));
            }

            @Override
            public void onAdShow() {
                notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
            }
        });
        interstitialAd.loadAd();
        notifyBidRequest(adUnitId, getAdRequestId(requestAd));
    }

    @Override
    protected void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * show() is called before notifyCallAdShow, which passes false; the later onAdShow callback is
     * what reports true through notifyAdShowReceived.
     */
    @Override
    protected void doShowInterstitialAd(String adUnitId, ResponseAd responseAd) {
        InterstitialAd interstitialAd = (InterstitialAd) responseAd.getAd();
        interstitialAd.show();
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        LogUtil.i(TAG, "enter showSplashAd()  adUnitId = " + adUnitId);
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * The container is made visible and cleared, and the banner is detached from any earlier
     * parent, because Android throws IllegalStateException when adding a view that already has a
     * parent. The banner is then added centered at wrap-content size.
     */
    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        AdView adView = (AdView) responseAd.getAd();
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeAllViews();
        }
        container.addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int styleId) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Null responses are ignored, and only the two SDK ad types created in this adapter get
     * destroy called; any other object is left untouched.
     */
    @Override
    public void destroy(ResponseAd responseAd) {
        if (responseAd == null) {
            return;
        }
        if (responseAd.getAd() instanceof AdView) {
            ((AdView) responseAd.getAd()).destroy();
        } else if (responseAd.getAd() instanceof InterstitialAd) {
            ((InterstitialAd) responseAd.getAd()).destroy();
        }
    }

    /**
     * Builds the bid record with the keys adunitid, ecpm and winbidder; if a put throws, the stack
     * trace is printed and the partly filled object is still returned.
     */
    private JSONObject buildBidInfo(String adUnitId, double price) {
        JSONObject bidInfo = new JSONObject();
        try {
            bidInfo.put("adunitid", adUnitId);
            bidInfo.put("ecpm", price);
            bidInfo.put("winbidder", Platform.LEARNINGS.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bidInfo;
    }

    /**
     * Reports a fixed version string for the integrated SDK.
     */
    @Override
    public String getPlatformVersion() {
        return "2.0.2.41200";
    }
}
