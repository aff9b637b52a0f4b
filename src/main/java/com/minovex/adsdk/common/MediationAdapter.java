/*
 * Tracks each ad through three maps as it moves from load to show to close, and relays the
 * network's events to one AdapterListener. load records the request by its request id and
 * dispatches on adType to a subclass doLoad method. The subclass answers with notifyLoadSuccess,
 * which moves the request into mCacheMaps as a ResponseAd keyed by ad unit id, or with
 * notifyLoadError. show moves that ad into mShownAds and calls a doShow method, and close,
 * notifyAdClose or notifyShowError take it out again. setUp must come first: until it runs, and
 * again after destroyAll, no event reaches anyone.
 */
package com.minovex.adsdk.common;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import com.minovex.adsdk.common.util.AdError;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * One ad network's adapter. MinovexAd creates it from its Platform, and the notify methods carry
 * the network's loads, shows, clicks and closes back to MinovexAd.
 */
public abstract class MediationAdapter {

    /**
     * What an adapter reports, with the request it belongs to (null where none is known).
     */
    public interface AdapterListener {
        /**
         * event is one of the ad_ strings the notify methods send; data is null, a JSONObject of
         * bid info, an AdError, or the Boolean isShow, according to the event.
         */
        void onAdEvent(MediationAdapter adapter, String event, String adUnitId, RequestAd requestAd, Object data);
    }

    /**
     * Loaded ads by ad unit id, until they are shown.
     */
    protected final Map<String, ResponseAd> mCacheMaps = new ConcurrentHashMap<>();
    /**
     * Requests by request id, from load until notifyLoadSuccess or notifyLoadError removes them;
     * findRequest looks here first.
     */
    private final Map<String, RequestAd> mLoadingRequests = new ConcurrentHashMap<>();
    /**
     * The ad last shown for each ad unit id, held from show until close, notifyAdClose,
     * notifyShowError or destroyAll removes it.
     */
    private final Map<String, ResponseAd> mShownAds = new ConcurrentHashMap<>();
    private Context mApplicationCtx;
    /**
     * Null before setUp and after destroyAll, which silences notify.
     */
    private AdapterListener mListener;

    public abstract void initSdk(Application application, String appId, Map<String, Object> map, IInitListener listener);

    public abstract HashSet<String> getAdShowActivitySet();

    public abstract boolean isValid(String adUnitId);

    public abstract String getPlatform();

    public abstract String getPlatformVersion();

    public abstract void doLoadRewardedVideoAd(String adUnitId, RequestAd requestAd);

    public abstract void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize size);

    public abstract void doLoadBannerAd(String adUnitId, RequestAd requestAd, BannerSize size);

    public abstract void doLoadNativeAd(String adUnitId, RequestAd requestAd);

    public abstract void doLoadInterstitialAd(String adUnitId, RequestAd requestAd);

    protected abstract void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd);

    protected abstract void doShowInterstitialAd(String adUnitId, ResponseAd responseAd);

    protected abstract void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup container);

    protected abstract void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container);

    protected abstract void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int styleId);

    /**
     * close passes what mShownAds held for the unit, which is null when no ad is shown there.
     */
    public abstract void destroy(ResponseAd responseAd);

    /**
     * Must run before any load: without it getApplicationCtx returns null and every notify is
     * dropped.
     */
    public void setUp(Application application, AdapterListener listener) {
        mApplicationCtx = application;
        mListener = listener;
    }

    /**
     * adType is the placement's type in the config: interstitial, banner, rewarded, native or
     * splash; any other type fails at once.
     */
    public void load(String adUnitId, RequestAd requestAd, String adType, BannerSize bannerSize) {
        // Recorded before dispatch, so a network that reports success or failure from inside its
        // doLoad call still finds the request.
        mLoadingRequests.put(requestAd.getRequestId(), requestAd);
        switch (adType) {
            case "interstitial":
                doLoadInterstitialAd(adUnitId, requestAd);
                break;
            case "banner":
                doLoadBannerAd(adUnitId, requestAd, bannerSize);
                break;
            case "rewarded":
                doLoadRewardedVideoAd(adUnitId, requestAd);
                break;
            case "native":
                doLoadNativeAd(adUnitId, requestAd);
                break;
            case "splash":
                doLoadSplashAd(adUnitId, requestAd, null);
                break;
            default:
                // Removes the request recorded above; for adType "video" the listener gets
                // ad_load_fail with code 5 and extra "video".
                notifyLoadError(adUnitId, requestAd.getRequestId(), AdError.AdTypeNotSupport.extra(adType));
        }
    }

    /**
     * The cached ad is taken out of the cache, so it is shown once.
     */
    public void show(String adUnitId, String adType, ViewGroup container, int styleId) {
        // Moving the ad from mCacheMaps to mShownAds lets findRequest and notifyShowError still
        // reach its request while it is on screen.
        ResponseAd responseAd = mCacheMaps.remove(adUnitId);
        mShownAds.put(adUnitId, responseAd);
        switch (adType) {
            case "interstitial":
                doShowInterstitialAd(adUnitId, responseAd);
                break;
            case "banner":
                doShowBannerAd(adUnitId, responseAd, container);
                break;
            case "rewarded":
                doShowRewardedVideoAd(adUnitId, responseAd);
                break;
            case "native":
                doShowNativeAd(adUnitId, responseAd, container, styleId);
                break;
            case "splash":
                doShowSplashAd(adUnitId, responseAd, container);
                break;
            default:
                // notifyShowError takes out the entry just put in mShownAds, so an unsupported
                // type leaves the unit in neither map.
                notifyShowError(adUnitId, AdError.AdTypeNotSupport.extra(adType));
        }
    }

    /**
     * Destroys the ad shown for the unit, if there is one.
     */
    public void close(String adUnitId) {
        destroy(mShownAds.remove(adUnitId));
    }

    /**
     * Drops every loaded and shown ad, and reports nothing more.
     */
    public void destroyAll() {
        // Cleared first, so any events that the destroy calls below set off reach no listener.
        mListener = null;
        for (ResponseAd responseAd : mCacheMaps.values()) {
            destroy(responseAd);
        }
        for (ResponseAd responseAd : mShownAds.values()) {
            destroy(responseAd);
        }
        mCacheMaps.clear();
        mShownAds.clear();
        // With its request gone, a load that finishes later finds nothing in notifyLoadSuccess and
        // reports nothing.
        mLoadingRequests.clear();
    }

    protected Context getApplicationCtx() {
        return mApplicationCtx;
    }

    protected String getAdRequestId(RequestAd requestAd) {
        return requestAd.getRequestId();
    }

    protected String getAdRequestId(ResponseAd responseAd) {
        return responseAd.getRequestAd().getRequestId();
    }

    protected void notifyBidRequest(String adUnitId, String requestId) {
        notify("ad_bid_request", adUnitId, findRequest(adUnitId, requestId), null);
    }

    protected void notifyBidTokenLoadSuccess(String adUnitId, String requestId, JSONObject bidInfo) {
        notify("ad_bid_token_success", adUnitId, findRequest(adUnitId, requestId), bidInfo);
    }

    /**
     * Bid results carry no request id, so the event has a null request.
     */
    protected void notifyBidLoadSuccess(String adUnitId, JSONObject bidInfo) {
        notify("ad_bid_success", adUnitId, null, bidInfo);
    }

    /**
     * A load that MinovexAd no longer waits for (after destroyAll) is dropped.
     */
    protected void notifyLoadSuccess(String adUnitId, String requestId, Object ad) {
        RequestAd requestAd = mLoadingRequests.remove(requestId);
        if (requestAd != null) {
            // The ResponseAd stamps its load time for isExpired; since the cache is keyed by ad
            // unit id, a later success for the same unit replaces this entry.
            mCacheMaps.put(adUnitId, new ResponseAd(requestAd, ad));
            notify("ad_load_success", adUnitId, requestAd, null);
        }
    }

    protected void notifyLoadError(String adUnitId, String requestId, AdError error) {
        // An unknown or already removed request id gives the event a null request.
        notify("ad_load_fail", adUnitId, mLoadingRequests.remove(requestId), error);
    }

    /**
     * isShow true means the call itself counts as the impression, for networks that report none.
     */
    protected void notifyCallAdShow(String adUnitId, String requestId, boolean isShow) {
        // isShow travels as the event's data, boxed to Boolean.
        notify("ad_call_show", adUnitId, findRequest(adUnitId, requestId), isShow);
    }

    protected void notifyAdShowReceived(String adUnitId, String requestId, boolean isShow) {
        notify("ad_show", adUnitId, findRequest(adUnitId, requestId), isShow);
    }

    protected void notifyShowError(String adUnitId, AdError error) {
        // The request comes from the shown ad, which leaves mShownAds here.
        ResponseAd responseAd = mShownAds.remove(adUnitId);
        notify("ad_show_fail", adUnitId, responseAd == null ? null : responseAd.getRequestAd(), error);
    }

    protected void notifyAdClick(String adUnitId, String requestId) {
        notify("ad_click", adUnitId, findRequest(adUnitId, requestId), null);
    }

    protected void notifyAdClose(String adUnitId, String requestId) {
        notify("ad_close", adUnitId, findRequest(adUnitId, requestId), null);
        // Removed only after the event, so findRequest can still reach the request through the
        // shown ad.
        mShownAds.remove(adUnitId);
    }

    private void notify(String event, String adUnitId, RequestAd requestAd, Object data) {
        // Read once into a local, so a destroyAll on another thread between the check and the call
        // cannot turn it null.
        AdapterListener listener = mListener;
        if (listener != null) {
            listener.onAdEvent(this, event, adUnitId, requestAd, data);
        }
    }

    /**
     * A request is known while it loads, and through its ad once that is shown.
     */
    private RequestAd findRequest(String adUnitId, String requestId) {
        RequestAd requestAd = mLoadingRequests.get(requestId);
        ResponseAd responseAd = mShownAds.get(adUnitId);
        // While a loaded ad waits in mCacheMaps, neither map holds its request: a click reported
        // then gets the request of an ad still shown for that unit, or null.
        return requestAd == null && responseAd != null ? responseAd.getRequestAd() : requestAd;
    }
}
