/*
 * Bridges the mediation framework to the PubMatic SDK for banner and interstitial ads. Splash,
 * native and rewarded requests are answered at once with AdTypeNotSupport. initSdk stores the
 * publisher id, a numeric profile id and the Application, and the load and show paths read these
 * fields, so it must run first. Each load builds a PubMatic object, attaches a listener that turns
 * SDK callbacks into notify* events, records the object on the RequestAd and starts the request. A
 * successful load passes that same object to the framework, which later returns it through
 * ResponseAd.getAd() for showing or to destroyLoadingAd and destroy for release.
 */
package com.minovex.adsdk.mediation.pubmatic;

import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.ExecutorUtils;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.DeviceUtil;
import com.minovex.adsdk.common.util.LogUtil;
import com.pubmatic.sdk.common.a_2;
import com.pubmatic.sdk.common.b_2;
import com.pubmatic.sdk.common.c.c;
import com.pubmatic.sdk.common.d_2;

import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Describe：pubmatic-android-ad-sdk
 */
public class PubmaticAdapter extends MediationAdapter {
    private static final String TAG = "ADSDK_PubmaticAdapter";

    /**
     * Passed to every banner and interstitial request built below; stays empty until initSdk runs.
     */
    private String publisherId = "";
    /**
     * Stays 0 unless initSdk's extra map carries a non-empty String under "appKey"; a value such
     * as "1234" becomes 1234.
     */
    private int profileId = 0;
    /**
     * Saved by initSdk and used only by doShowBannerAd for the dp-to-pixel conversion.
     */
    private Application application;

    @Override
    public void initSdk(Application application, String appKey, Map<String, Object> extra, IInitListener listener) {
        LogUtil.i(TAG, "enter pubmatic init method ");

        this.application = application;
        try {
            this.publisherId =  appKey;
            if (extra != null) {
                // The profile id comes from the extra map's "appKey" entry, not from the appKey
                // argument; a missing, non-String or empty value leaves the current profileId
                // unchanged.
                Object profileIdValue = extra.get("appKey");
                if ((profileIdValue instanceof String) && !TextUtils.isEmpty((String) profileIdValue)) {
                    // A non-numeric string makes Integer.valueOf throw NumberFormatException,
                    // which the catch below reports through listener.onError, so onSuccess is
                    // skipped.
                    this.profileId = Integer.valueOf((String) profileIdValue);
                }

            }
            c config = new c();

            String packageName = application.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                // The config receives a store-listing URL built from the package name; a
                // MalformedURLException from the URL constructor is also caught below.
                config.a(new URL("https://play.google.com/store/apps/details?id=" + packageName + "&hl=en"));
            }
            // The config is passed to a_2.a before success is signalled; any exception thrown up
            // to this point skips onSuccess.
            a_2.a(config);
            listener.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message is attached to AdapterInitFail so the cause reaches the
            // listener.
            listener.onError(AdError.AdapterInitFail.extra(e.getMessage()));
        }
    }

    @Override
    public String getPlatform() {

        return Platform.PUBMATIC.getName();
    }

    @Override
    public String getPlatformVersion() {
        return "1.8.2.41200";
    }


    /**
     * Builds a new set on each call, naming three activity classes from the PubMatic package that
     * this adapter reports for ad display.
     */
    @Override
    public HashSet<String> getAdShowActivitySet() {
        HashSet<String> set = new HashSet<>();
        set.add("com.pubmatic.sdk.webrendering.mraid.POBVideoPlayerActivity");
        set.add("com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity");
        set.add("com.pubmatic.sdk.common.browser.POBInternalBrowserActivity");
        return set;
    }


    /**
     * A placement is valid only if the inherited mCacheMaps holds an entry for it and that entry
     * is not expired; a missing key returns false before get() can yield null.
     */
    @Override
    public boolean isValid(String placementId) {
        if (!mCacheMaps.containsKey(placementId)) {
            return false;
        }
        return !mCacheMaps.get(placementId).isExpired();
    }



    /**
     * Maps a PubMatic error to the framework's AdError: code 1002 becomes NoFill, 1003 becomes
     * NetwrokError, and any other code becomes AdLoadFail with code and message attached. For
     * example, code 1001 with message "timeout" yields "pubmatic: errorCode=1001   msg =
     * timeout". The warning string is formatted only when logging is on. Both the banner and the
     * interstitial listeners use this.
     */
    public static AdError getLoadError(String placementId, d_2 error) {
        if (LogUtil.isShowLog()) {
            LogUtil.w(TAG, String.format(Locale.US, "load fail: %s: errorcode=%d, msg =%s", placementId, error.a(), error.b()));
        }
        if (error.a() == 1002) {
            return AdError.NoFill;
        } else if (error.a() == 1003) {
            return AdError.NetwrokError;
        }
        return AdError.AdLoadFail.extra("pubmatic: errorCode=" + error.a() + "   msg =  " + error.b());
    }


    /**
     * Splash, native and rewarded loads all fail right away with AdTypeNotSupport, without any
     * network request being reported.
     */
    @Override
    public void doLoadSplashAd(String placementId, RequestAd requestAd, AdSize size) {
        notifyLoadError(placementId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
    }


    /**
     * Builds a banner view on the application context and configures it with publisherId,
     * profileId, the placement id and b_2.a. The view itself is what notifyLoadSuccess passes on,
     * which is why doShowBannerAd can cast responseAd.getAd() back to this type.
     */
    @Override
    public void doLoadBannerAd(String placementId, RequestAd requestAd, BannerSize size) {
        com.pubmatic.sdk.openwrap.a.c bannerView = new com.pubmatic.sdk.openwrap.a.c(getApplicationCtx());
        bannerView.a(
                publisherId, profileId,
                placementId,
                b_2.a
        );

        // Set before the load is started below. Each callback calls its super implementation
        // first. The one-argument a reports success, the two-argument a maps the error through
        // getLoadError, c reports a click, and b and d only log.
        bannerView.setListener(new com.pubmatic.sdk.openwrap.a.c.a_2() {
             @Override
             public void a(com.pubmatic.sdk.openwrap.a.c banner) {
                 super.a(banner);
                 notifyLoadSuccess(placementId, getAdRequestId(requestAd), bannerView);
             }

             @Override
             public void a(com.pubmatic.sdk.openwrap.a.c banner, d_2 pobError) {
                 super.a(banner, pobError);
                 notifyLoadError(placementId, getAdRequestId(requestAd), getLoadError(placementId, pobError));
             }

             @Override
             public void b(com.pubmatic.sdk.openwrap.a.c banner) {
                 super.b(banner);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "showBannerAd() onAppLeaving:" + placementId);
                 }
             }

             @Override
             public void c(com.pubmatic.sdk.openwrap.a.c banner) {
                 super.c(banner);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "showBannerAd() onAdOpened() " + placementId);
                 }
                 notifyAdClick(placementId, getAdRequestId(requestAd));

             }

             @Override
             public void d(com.pubmatic.sdk.openwrap.a.c banner) {
                 super.d(banner);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "showBannerAd() onAdClosed:" + placementId);
                 }
             }
        });
        // Recorded before the load starts, so destroyLoadingAd can release an abandoned view.
        requestAd.withLoadingAd(bannerView);
        // Unlike the interstitial, the banner's c() call runs on the ExecutorUtils pool, so
        // notifyNetworkRequest below may be sent before that call has begun.
        ExecutorUtils.runExecutorService(new Runnable() {
            @Override
            public void run() {
                bannerView.c();
            }
        });
        notifyNetworkRequest(placementId,getAdRequestId(requestAd));
    }

    @Override
    public void doLoadNativeAd(String placementId, RequestAd requestAd) {
        notifyLoadError(placementId, getAdRequestId(requestAd),AdError.AdTypeNotSupport);

    }

    /**
     * Runs the interstitial load on the calling thread. The object is built with the same ids,
     * then the listener is registered through a(listener), the object is recorded on requestAd,
     * and a() is called, followed by notifyNetworkRequest.
     */
    @Override
    public void doLoadInterstitialAd(String placementId, RequestAd requestAd) {
        com.pubmatic.sdk.openwrap.b.b_2 interstitialAd = new com.pubmatic.sdk.openwrap.b.b_2(getApplicationCtx(), publisherId, profileId, placementId);
        // Callbacks map as follows: the one-argument a reports success, the two-argument a maps
        // the error through getLoadError, c reports the show, d the close and e a click, b only
        // logs, and f destroys the placement.
        interstitialAd.a(new com.pubmatic.sdk.openwrap.b.b_2.a_2() {
             @Override
             public void a(com.pubmatic.sdk.openwrap.b.b_2 interstitial) {
                 super.a(interstitial);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "loadInterstitialAd() onAdReceived " + placementId);
                 }
                 notifyLoadSuccess(placementId, getAdRequestId(requestAd), interstitial);
             }

             @Override
             public void a(com.pubmatic.sdk.openwrap.b.b_2 interstitial, d_2 pobError) {
                 super.a(interstitial, pobError);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "loadInterstitialAd() onAdFailed " + placementId + "  error = " + pobError.b());
                 }
                 notifyLoadError(placementId, getAdRequestId(requestAd), getLoadError(placementId, pobError));
             }

             @Override
             public void b(com.pubmatic.sdk.openwrap.b.b_2 interstitial) {
                 super.b(interstitial);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "loadInterstitialAd() onAppLeaving " + placementId);
                 }
             }

             @Override
             public void c(com.pubmatic.sdk.openwrap.b.b_2 interstitial) {
                 super.c(interstitial);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "loadInterstitialAd()  onAdOpened " + placementId);
                 }
                 notifyAdShowReceived(placementId, getAdRequestId(requestAd), true);
             }

             @Override
             public void d(com.pubmatic.sdk.openwrap.b.b_2 interstitial) {
                 super.d(interstitial);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "loadInterstitialAd() onAdClosed " + placementId);
                 }
                 notifyAdClose(placementId, getAdRequestId(requestAd));
             }

             @Override
             public void e(com.pubmatic.sdk.openwrap.b.b_2 interstitial) {
                 super.e(interstitial);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "loadInterstitialAd() onAdClicked " + placementId);
                 }
                 notifyAdClick(placementId, getAdRequestId(requestAd));
             }

             @Override
             public void f(com.pubmatic.sdk.openwrap.b.b_2 interstitial) {
                 super.f(interstitial);
                 if (LogUtil.isShowLog()) {
                     LogUtil.i(TAG, "loadInterstitialAd() onAdExpired " + placementId);
                 }
                 // Qualified with PubmaticAdapter.this so the call reaches the adapter's inherited
                 // destroy(String) and not the destroy(ResponseAd) overload below.
                 PubmaticAdapter.this.destroy(placementId);
             }
        });


        //save loadingad need  destory
        requestAd.withLoadingAd(interstitialAd);
        interstitialAd.a();
        notifyNetworkRequest(placementId,getAdRequestId(requestAd));


    }

    @Override
    protected void doShowBannerAd(String placementId, ResponseAd responseAd, ViewGroup container) {
        // The cast expects the banner view produced by doLoadBannerAd; any other ad object throws
        // ClassCastException.
        com.pubmatic.sdk.openwrap.a.c bannerView = (com.pubmatic.sdk.openwrap.a.c) responseAd.getAd();


        container.setVisibility(View.VISIBLE);
        // Clearing the container first leaves the banner as its only child.
        container.removeAllViews();


        // The banner gets wrap-content width and a fixed 50dp height, converted with the
        // Application stored by initSdk, and is centred in the container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtil.getPxFromDP(application, 50.0F),
                Gravity.CENTER);
        // A view may have only one parent, so addView would throw if the banner were still
        // attached. Only the banner is removed from the old parent.
        if (bannerView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        container.addView(bannerView, layoutParams);
        // Reported only after the banner is attached; the interstitial path passes false here
        // where this passes true.
        notifyCallAdShow(placementId, getAdRequestId(responseAd), true);
    }

    /**
     * Casts the stored object back to the interstitial type and calls its d() before the show is
     * reported.
     */
    @Override
    protected void doShowInterstitialAd(String placementId, ResponseAd responseAd) {
        ((com.pubmatic.sdk.openwrap.b.b_2) responseAd.getAd()).d();
        notifyCallAdShow(placementId, getAdRequestId(responseAd), false);
    }

    @Override
    protected void doShowRewardedVideoAd(String placementId, ResponseAd responseAd) {
        notifyShowError(placementId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowNativeAd(String placementId, ResponseAd responseAd, ViewGroup container, int styleId) {
        notifyShowError(placementId, AdError.AdTypeNotSupport);

    }

    @Override
    protected void doShowSplashAd(String placementId, ResponseAd responseAd, ViewGroup container) {
        notifyShowError(placementId, AdError.AdTypeNotSupport);
    }


    /**
     * Releases an ad still recorded on the request by withLoadingAd; a null request or an object
     * of another type is ignored. For a banner the listener is detached before b(), so it stops
     * forwarding this request's events. The interstitial only gets f() and keeps its listener.
     */
    @Override
    public void destroyLoadingAd(RequestAd requestAd) {
        if (requestAd == null) {
            return;
        }
        Object ad = requestAd.getLoadingAd();
        if (ad instanceof com.pubmatic.sdk.openwrap.a.c) {
            com.pubmatic.sdk.openwrap.a.c adView = (com.pubmatic.sdk.openwrap.a.c) ad;
            adView.setListener(null);
            adView.b();
        } else if(ad instanceof com.pubmatic.sdk.openwrap.b.b_2){
            ((com.pubmatic.sdk.openwrap.b.b_2) ad).f();
        }
    }

    /**
     * Applies the same release as destroyLoadingAd to the object held by a finished response.
     */
    @Override
    public void destroy(ResponseAd responseAd) {
        if (responseAd == null) {
            return;
        }
        Object ad = responseAd.getAd();
        if (ad instanceof com.pubmatic.sdk.openwrap.a.c) {
            com.pubmatic.sdk.openwrap.a.c adView = (com.pubmatic.sdk.openwrap.a.c) ad;
            adView.setListener(null);
            adView.b();
        } else if(ad instanceof com.pubmatic.sdk.openwrap.b.b_2){
            ((com.pubmatic.sdk.openwrap.b.b_2) ad).f();
        }
    }

    @Override
    public void doLoadRewardedVideoAd(String placementId, RequestAd requestAd) {
        notifyLoadError(placementId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);

    }


}
