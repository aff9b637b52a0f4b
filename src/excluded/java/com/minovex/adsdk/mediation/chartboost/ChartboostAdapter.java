/*
 * Connects the ad SDK's adapter layer to Chartboost along two paths. Plain interstitial and
 * rewarded ads load and show through the static Chartboost API, and bidder loads go through the
 * Helium SDK. init starts the plain SDK and installs one delegate whose callbacks, keyed by
 * location (the ad unit id passed to the cache call), feed the inherited notify methods; it starts
 * Helium only when extras flag it. Each bidder load creates its own listener, which moves every
 * Helium callback onto main-thread idle time, records the winning bid, and reports JSON to the
 * IBidderLoadListener registered for that ad unit.
 */
package com.minovex.adsdk.mediation.chartboost;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.ViewGroup;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAdListener;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAdListener;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.CCPA;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.BidderMediationAdapter;
import com.minovex.adsdk.common.IBidderLoadListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.LifecycleManager;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChartboostAdapter extends BidderMediationAdapter {
    private static final String TAG = "ADSDK_ChartboostAdapter";
    /**
     * Shared by every instance and bound to the main looper, so each bidder callback's work, and
     * the idle handler it adds, runs on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAppId;
    /**
     * Stays empty only if reading extras throws; if the "appSign" key is absent, the map lookup
     * returns null and that null is stored.
     */
    private String mAppSign = "";
    /**
     * Set when a bidder interstitial load starts and read by getJsonObject for cost_seconds. There
     * is one field per ad type, so the latest load of that type sets the start time for every
     * later report of that type.
     */
    long tokenStartInterRequestTime;
    /**
     * Same role as tokenStartInterRequestTime, but for bidder rewarded loads.
     */
    long tokenStartRewardRequestTime;
    /**
     * Written only from the Helium didInitialize callback. It stays false until that callback
     * arrives without an error, and both bidder load methods check it first.
     */
    private boolean mBiddingSdkInitSuccess = false;
    /**
     * Keyed by ad unit id; registering again for the same id replaces the earlier listener.
     */
    HashMap<String, IBidderLoadListener> mBidderLoadListenerMap = new HashMap<>();
    /**
     * Key in init's extras whose Boolean value decides whether the Helium bidding SDK is started.
     */
    static final String CHARTBOOST_BIDDER_CONFIG_TAG = "haveChartboostBidder";
    /**
     * Created lazily by getDF and then reused by every getJsonObject call.
     */
    static DecimalFormat df;
    static final String INTERSTITIAL = "interstitial";
    static final String REWARD = "reward";

    @Override
    public void init(Application application, String appkey, IInitListener listener,
                     Map<String, Object> extras) {
        // The superclass init runs before any Chartboost setup, so inherited state is ready before
        // delegate callbacks can call the notify methods.
        super.init(application, appkey, listener, extras);

        mAppId = appkey;
        try {
            // A null extras map (NullPointerException) or a non-String value (ClassCastException)
            // lands in the catch, which leaves mAppSign as "".
            mAppSign = (String) extras.get("appSign");
        } catch (Throwable throwable) {
            LogUtil.e(TAG, "fail to get appSign:", throwable);
        }

        // Consent is registered here, before initWithContext starts the SDK with startWithAppId.
        Chartboost.addDataUseConsent(application, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
        Chartboost.addDataUseConsent(application, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));

        // Starts the SDK with the application held by LifecycleManager, not the application
        // parameter, using the mAppId and mAppSign set just above.
        initWithContext(LifecycleManager.getInstance().getApplication());
        //判断是否有某个adapter
        if (extras != null
                && extras.containsKey(CHARTBOOST_BIDDER_CONFIG_TAG)
                && (boolean) extras.get(CHARTBOOST_BIDDER_CONFIG_TAG)) {
            // The flag is cast and unboxed outside the try. A null or non-Boolean value under this
            // key would therefore throw here instead of being skipped.
            initBiddingSdk(application, appkey, mAppSign);
        }
    }

    private void initBiddingSdk(Application application, final String appId, String appSign) {
        // Start is asynchronous. Bidder loads made before didInitialize arrives see
        // mBiddingSdkInitSuccess as false and fail with "Bidding SDK not initialized".
        HeliumSdk.start(application, appId, appSign, new HeliumSdk.HeliumSdkListener() {
            @Override
            public void didInitialize(Error error) {
                // Test mode is turned on whenever BaseMinovexAd reports not online.
                if (!BaseMinovexAd.isOnline()) {
                    LogUtil.i(TAG, "Chartboost Bidding setTestMode(true) ");
                    HeliumSdk.setTestMode(true);
                }

                // These three privacy settings are applied in every didInitialize call, whether
                // initialization succeeded or failed.
                HeliumSdk.setSubjectToGDPR(true);
                HeliumSdk.setCCPAConsent(true);
                HeliumSdk.setUserHasGivenConsent(true);
                // The outcome is stored in mBiddingSdkInitSuccess, which both bidder load methods
                // use as their gate.
                if (error != null) {
                    mBiddingSdkInitSuccess = false;
                    LogUtil.i(TAG, "Chartboost Bidding Helium  SDK failed to initialize. Reason: " + error.getMessage());
                } else {
                    mBiddingSdkInitSuccess = true;
                    LogUtil.i(TAG, "Chartboost Bidding Helium Bidding SDK initialized successfully");
                }
            }
        });

    }

    private void initWithContext(Context context) {
        // Reads mAppId and mAppSign, so it must run after init has assigned them.
        Chartboost.startWithAppId(context, mAppId, mAppSign);
        Chartboost.setShouldPrefetchVideoContent(true);
        Chartboost.setShouldRequestInterstitialsInFirstSession(true);
        // Together with the prefetch and first-session settings above, this shapes how the
        // cacheInterstitial and cacheRewardedVideo calls in the load methods behave.
        Chartboost.setAutoCacheAds(true);
        Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        // A single delegate serves every location. Each callback passes the location string, which
        // is the ad unit id given to cache or show, to the inherited notify method.
        Chartboost.setDelegate(new ChartboostDelegate() {
            @Override
            public void didDismissInterstitial(String location) {
                super.didDismissInterstitial(location);
                LogUtil.i(TAG, "didDismissInterstitial:" + location);
                // Both the dismiss and close callbacks route to notifyAdClose for the same
                // location.
                notifyAdClose(location);
            }

            @Override
            public void didDismissRewardedVideo(String location) {
                super.didDismissRewardedVideo(location);
                LogUtil.i(TAG, "didDismissRewardedVideo:" + location);
                notifyAdClose(location);
            }

            @Override
            public void didCacheInterstitial(String location) {
                super.didCacheInterstitial(location);
                LogUtil.i(TAG, "didCacheInterstitial:" + location);
                // The object passed as the ad holds no state; the plain show methods need only the
                // ad unit id.
                notifyLoadSuccess(location, new Object());
            }

            @Override
            public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                super.didFailToLoadInterstitial(location, error);
                LogUtil.i(TAG, "didFailToLoadInterstitial:" + location);
                // The Chartboost impression error is converted through Utils.converAdError before
                // it is reported as a load failure.
                notifyLoadError(location, Utils.converAdError(error));
            }

            @Override
            public void didCloseInterstitial(String location) {
                super.didCloseInterstitial(location);
                LogUtil.i(TAG, "didCloseInterstitial:" + location);
                notifyAdClose(location);
            }

            @Override
            public void didClickInterstitial(String location) {
                super.didClickInterstitial(location);
                LogUtil.i(TAG, "didClickInterstitial:" + location);
                notifyAdClick(location);
            }

            @Override
            public void didDisplayInterstitial(String location) {
                super.didDisplayInterstitial(location);
                LogUtil.i(TAG, "didDisplayInterstitial:" + location);
                notifyAdShow(location);
            }

            @Override
            public void didCacheRewardedVideo(String location) {
                super.didCacheRewardedVideo(location);
                LogUtil.i(TAG, "didCacheRewardedVideo:" + location);
                // Rewarded caching is reported the same way as interstitial caching: a new
                // Object() goes in as the ad.
                notifyLoadSuccess(location, new Object());
            }

            @Override
            public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
                super.didFailToLoadRewardedVideo(location, error);
                LogUtil.i(TAG, "didFailToLoadRewardedVideo:" + location);
                // Uses the same error conversion as didFailToLoadInterstitial.
                notifyLoadError(location, Utils.converAdError(error));
            }

            @Override
            public void didCloseRewardedVideo(String location) {
                super.didCloseRewardedVideo(location);
                LogUtil.i(TAG, "didCloseRewardedVideo:" + location);
                notifyAdClose(location);
            }

            @Override
            public void didClickRewardedVideo(String location) {
                super.didClickRewardedVideo(location);
                LogUtil.i(TAG, "didClickRewardedVideo:" + location);
                notifyAdClick(location);
            }

            @Override
            public void didCompleteRewardedVideo(String location, int reward) {
                super.didCompleteRewardedVideo(location, reward);
                LogUtil.i(TAG, "didCompleteRewardedVideo:" + location);
                // The reward amount is not forwarded; only the location reaches
                // notifyRewardedVideoCompleted.
                notifyRewardedVideoCompleted(location);
            }

            @Override
            public void didDisplayRewardedVideo(String location) {
                super.didDisplayRewardedVideo(location);
                LogUtil.i(TAG, "didDisplayRewardedVideo:" + location);
                notifyAdShow(location);
            }
        });

    }

    @Override
    public boolean isValid(String adUnitId) {
        // mCacheMaps is inherited; an ad unit with no cached response is never valid.
        if (!mCacheMaps.containsKey(adUnitId)) {
            return false;
        }
        ResponseAd responseAd = mCacheMaps.get(adUnitId);
        // An expired response makes the ad invalid. Otherwise the method reaches return true,
        // whatever the Chartboost availability checks return.
        if (responseAd.isExpired()) {
            return false;
        }
        if (!Chartboost.hasRewardedVideo(adUnitId) && Chartboost.hasInterstitial(adUnitId)) {
        }
        return true;
    }

    @Override
    public void destroy(ResponseAd responseAd) {

    }

    @Override
    public String getPlatform() {
        return Platform.CHARTBOOST.getName();
    }

    @Override
    public String getPlatformVersion() {
        return "8.1.0.37100";
    }

    @Override
    public void doLoadRewardedVideoAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        // The listener argument is not used. The result comes back through the delegate's
        // didCacheRewardedVideo or didFailToLoadRewardedVideo, keyed by the same ad unit id.
        Chartboost.cacheRewardedVideo(adUnitId);
    }

    @Override
    public void doLoadSplashAd(String adUnitId, RequestAd requestAd, AdSize adSize, Adapter.IAdLoadListener listener) {
        // Splash, banner and native loads are all reported as failed with AdTypeNotSupport.
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadBannerAd(String adUnitId, RequestAd requestAd, BannerSize bannerSize, Adapter.IAdLoadListener listener) {
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadNativeAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener adListener) {
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    public void doLoadInterstitialAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener) {
        // Like the rewarded load, this ignores the listener and relies on didCacheInterstitial or
        // didFailToLoadInterstitial.
        Chartboost.cacheInterstitial(adUnitId);

    }

    @Override
    protected void doShowRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        // Shows by ad unit id only; responseAd is not read.
        Chartboost.showRewardedVideo(adUnitId);
    }

    @Override
    protected void doShowInterstitialAd(String adUnitId, ResponseAd responseAd) {
        Chartboost.showInterstitial(adUnitId);
    }

    @Override
    protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        // Splash, banner and native shows all report AdTypeNotSupport as a show error.
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowBannerAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }


    @Override
    protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int bindId) {
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doLoadBidderRewardedAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener, JSONObject jsonObject) {
        if (!mBiddingSdkInitSuccess) {
            // Fails at once, without creating a Helium ad, while the bidding SDK is not
            // initialized.
            notifyLoadError(adUnitId, AdError.AdLoadFail.extra("Bidding SDK not initialized"));
        } else {
            // This start time is what cost_seconds is measured from in the JSON sent to the bidder
            // listener.
            tokenStartRewardRequestTime = System.currentTimeMillis();
            RewardBidderListener rewardBidderListener = new RewardBidderListener();
            HeliumRewardedAd rewardedAd = new HeliumRewardedAd(adUnitId, rewardBidderListener);
            // The listener needs a reference to the ad before load() so that didCache can pass
            // this same object to notifyLoadSuccess.
            rewardBidderListener.setRewardedAd(rewardedAd);
            // Results arrive asynchronously through rewardBidderListener's callbacks.
            rewardedAd.load();
        }
    }

    @Override
    public void setBidderLoadListener(String adUnitId, IBidderLoadListener listener) {
        // Must be called for an ad unit before its bidder load. Every bidder callback calls
        // methods directly on the listener looked up here.
        mBidderLoadListenerMap.put(adUnitId, listener);
    }

    public IBidderLoadListener getBidderLoadListener(String adUnitId) {
        // Returns null when no listener has been registered for the ad unit id.
        return mBidderLoadListenerMap.get(adUnitId);
    }

    @Override
    protected void doLoadBidderInterstitialAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener, JSONObject jsonObject) {
        if (!mBiddingSdkInitSuccess) {
            notifyLoadError(adUnitId, AdError.AdLoadFail.extra("Bidding SDK not initialized"));
        } else {
            // Same flow as the rewarded bidder load, but it stamps the interstitial start time and
            // uses an interstitial listener.
            tokenStartInterRequestTime = System.currentTimeMillis();
            InterstitalBidderListener interstitalBidderListener = new InterstitalBidderListener();
            HeliumInterstitialAd interstitialAd = new HeliumInterstitialAd(adUnitId, interstitalBidderListener);
            interstitalBidderListener.setInterstitialAd(interstitialAd);
            interstitialAd.load();
        }
    }

    @Override
    protected void doLoadBidderNativeAd(String adUnitId, RequestAd requestAd, Adapter.IAdLoadListener listener, JSONObject jsonObject) {
        // Native bidding is not supported and is reported as a load failure.
        notifyLoadError(adUnitId, AdError.AdTypeNotSupport);
    }

    @Override
    protected void doShowBidRewardedVideoAd(String adUnitId, ResponseAd responseAd) {
        // This expects the HeliumRewardedAd that didCache passed to notifyLoadSuccess. If the ad
        // is not ready, nothing is shown and a show error is reported.
        HeliumRewardedAd rewardedAd = (HeliumRewardedAd) responseAd.getAd();
        // readyToShow decides between showing and reporting AdShowFail with "ad not ready".
        if (rewardedAd.readyToShow()) {
            rewardedAd.show();
        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("ad not ready"));
        }
    }

    @Override
    protected void doShowBidInterstitialAd(String adUnitId, ResponseAd responseAd) {
        // This expects the HeliumInterstitialAd that didCache passed to notifyLoadSuccess. If the
        // ad is not ready, nothing is shown and a show error is reported.
        HeliumInterstitialAd interstitialAd = (HeliumInterstitialAd) responseAd.getAd();
        // Same ready check as the rewarded path, but for the HeliumInterstitialAd stored at cache
        // time.
        if (interstitialAd.readyToShow()) {
            interstitialAd.show();
        } else {
            notifyShowError(adUnitId, AdError.AdShowFail.extra("ad not ready"));
        }
    }

    @Override
    protected void doShowBidNativeAd(String adUnitId, ViewGroup container, int bindId, ResponseAd responseAd) {
        // Native bid shows are not supported and are reported as a show error.
        notifyShowError(adUnitId, AdError.AdTypeNotSupport);
    }

    /**
     * Builds the JSON sent to the bidder listener: "adunitid", "ecpm", "winbidder" and, for the
     * two known types, "cost_seconds".
     */
    public JSONObject getJsonObject(HashMap<String, String> hashMap, String placement, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adunitid", placement);
            // The price string is divided by 100; for example "250" becomes 2.5. A missing "price"
            // key (or a null map) throws, the catch below runs, and the later keys are skipped.
            jsonObject.put("ecpm", Float.parseFloat(hashMap.get("price")) / 100.0f);
            jsonObject.put("winbidder", hashMap.get("seat"));
            if (INTERSTITIAL.equals(type)) {
                // Elapsed milliseconds become seconds with at most two decimals; for example 1234
                // ms gives 1.234, which is formatted as "1.23". A type other than INTERSTITIAL or
                // REWARD adds no cost_seconds.
                jsonObject.put("cost_seconds", getDF().format((System.currentTimeMillis() - tokenStartInterRequestTime) / 1000.0f));
            } else if (REWARD.equals(type)) {
                jsonObject.put("cost_seconds", getDF().format((System.currentTimeMillis() - tokenStartRewardRequestTime) / 1000.0f));
            }
        } catch (Exception ex) {
            LogUtil.w(TAG, "getJsonObject() exception = " + ex.toString());
            ex.printStackTrace();
        }

        // On an exception the JSON built so far is still returned, so it may hold only "adunitid".
        return jsonObject;
    }

    private static DecimalFormat getDF() {
        if (df == null) {
            // The "#.##" pattern drops trailing zeros: 2.0 formats as "2" and 1.5 as "1.5".
            df = new DecimalFormat("#.##");
        }
        return df;
    }


    /**
     * Bridges Helium rewarded callbacks to the adapter's notify methods and to the bidder
     * listener. Each load creates its own instance, so winningBidInfo belongs to that load only.
     */
    class RewardBidderListener implements HeliumRewardedAdListener {
        /**
         * Set by doLoadBidderRewardedAd before load() and later passed to notifyLoadSuccess.
         */
        HeliumRewardedAd rewardedAd;
        /**
         * Starts as an empty map until didReceiveWinningBid replaces it.
         */
        HashMap<String, String> winningBidInfo = new HashMap<>();

        public void setRewardedAd(HeliumRewardedAd rewardedAd) {
            this.rewardedAd = rewardedAd;
        }

        @Override
        public void didReceiveWinningBid(final String placement, final HashMap<String, String> hashMap) {
            LogUtil.i(TAG, "reward bidding didReceiveWinningBid()  placement = " + placement);

            // Posting to the main handler and then adding an idle handler defers the work until
            // the main queue has no pending messages.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            // Keys are logged only when the map is non-null and
                            // BaseMinovexAd.isRelease() is false.
                            if (!(null == hashMap || BaseMinovexAd.isRelease())) {
                                for (String key : hashMap.keySet()) {
                                    LogUtil.i(TAG, "reward bidding didReceiveWinningBid()  Key =  " + key + " Value = " + hashMap.get(key));
                                }
                            }
                            // didCache and didShow read winningBidInfo when building their JSON. If
                            // the cache callback runs before this assignment, it sees the initial
                            // empty map, and the result JSON holds only "adunitid".
                            winningBidInfo = hashMap;
                            // The token success JSON carries the winning price, seat and time
                            // since tokenStartRewardRequestTime.
                            ChartboostAdapter.this.getBidderLoadListener(placement).bidderTokenLoadSuccess(getJsonObject(winningBidInfo, placement, REWARD));

                            // Returning false removes the idle handler after this single run.
                            return false;
                        }
                    });
                }
            });


        }

        @Override
        public void didCache(final String placement, final HeliumAdError heliumAdError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            if (null == heliumAdError) {
                                LogUtil.i(TAG, "reward bidding didCache()  placement = " + placement + "   success ");

                                // The bidder listener is told first, and then the inherited
                                // notifyLoadSuccess caches rewardedAd for
                                // doShowBidRewardedVideoAd.
                                ChartboostAdapter.this.getBidderLoadListener(placement).bidderLoadSuccess(getJsonObject(winningBidInfo, placement, REWARD));
                                notifyLoadSuccess(placement, rewardedAd);
                            } else {
                                LogUtil.i(TAG, "reward bidding didCache()  placement = " + placement + "  heliumAdError code = " + heliumAdError.getCode() + "  msg =  " + heliumAdError.getMessage());
                                // A cache error is converted through Utils.converBiddingAdError
                                // and reported only through notifyLoadError; the bidder listener
                                // gets no call.
                                notifyLoadError(placement, Utils.converBiddingAdError(heliumAdError));
                            }
                            return false;
                        }
                    });
                }
            });
        }

        @Override
        public void didShow(final String placement, final HeliumAdError heliumAdError) {
            LogUtil.i(TAG, "reward bidding didShow()  placement = " + placement);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            if (null != heliumAdError) {
                                LogUtil.i(TAG, "reward bidding didShow()  placement = " + placement + "  heliumAdError code = " + heliumAdError.getCode() + "  msg =  " + heliumAdError.toString());
                                notifyShowError(placement, AdError.AdShowFail.extra(heliumAdError.getMessage()));
                                return false;
                            }
                            // A non-null heliumAdError is reported as a show error above, not as a
                            // show.
                            ChartboostAdapter.this.getBidderLoadListener(placement).biddershow(getJsonObject(winningBidInfo, placement, REWARD));
                            // Runs after biddershow, so the bidder listener hears of the show
                            // before the inherited listeners do.
                            notifyAdShow(placement);
                            return false;
                        }
                    });
                }
            });

        }

        @Override
        public void didClose(final String placement, final HeliumAdError heliumAdError) {
            LogUtil.i(TAG, "reward bidding didClose()  placement = " + placement);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            if (null != heliumAdError) {
                                LogUtil.i(TAG, "reward bidding didClose()  placement = " + placement + "  heliumAdError code = " + heliumAdError.getCode() + "  msg =  " + heliumAdError.toString());
                            }
                            // The close is reported whether or not heliumAdError is set; an error
                            // is only logged.
                            notifyAdClose(placement);
                            return false;
                        }
                    });
                }
            });

        }

        @Override
        public void didReceiveReward(final String placement, final String reward) {
            LogUtil.i(TAG, "reward bidding didReceiveReward()  placement = " + placement + "    s1 = " + reward);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            // The reward string is logged above but not forwarded; only the
                            // placement is reported.
                            notifyRewardedVideoCompleted(placement);
                            return false;
                        }
                    });
                }
            });
        }
    }

    /**
     * Bridges Helium interstitial callbacks to the adapter's notify methods and to the bidder
     * listener. Each load creates its own instance, so winningBidInfo belongs to that load only.
     */
    class InterstitalBidderListener implements HeliumInterstitialAdListener {
        /**
         * Set by doLoadBidderInterstitialAd before load() and later handed to notifyLoadSuccess.
         */
        HeliumInterstitialAd interstitialAd;
        /**
         * Starts as an empty map until this listener's didReceiveWinningBid replaces it.
         */
        HashMap<String, String> winningBidInfo = new HashMap<>();

        public void setInterstitialAd(HeliumInterstitialAd interstitialAd) {
            this.interstitialAd = interstitialAd;
        }

        @Override
        public void didReceiveWinningBid(final String placement, final HashMap<String, String> hashMap) {
            LogUtil.i(TAG, "interstitial bidding didReceiveWinningBid()  placement = " + placement);
            // Uses the same post-then-idle deferral as the rewarded listener, so all work runs on
            // the main thread after pending messages.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            if (!(null == hashMap || BaseMinovexAd.isRelease())) {
                                for (String key : hashMap.keySet()) {
                                    LogUtil.i(TAG, "interstitial bidding didReceiveWinningBid()  Key =  " + key + " Value = " + hashMap.get(key));
                                }
                            }
                            // didCache and didShow read winningBidInfo when building their JSON. If
                            // the cache callback runs before this assignment, it sees the initial
                            // empty map.
                            winningBidInfo = hashMap;

                            // Reports token success with cost_seconds measured from
                            // tokenStartInterRequestTime.
                            ChartboostAdapter.this.getBidderLoadListener(placement).bidderTokenLoadSuccess(getJsonObject(winningBidInfo, placement, INTERSTITIAL));

                            // Returning false makes this idle handler run once.
                            return false;
                        }
                    });
                }
            });


        }

        @Override
        public void didCache(final String placement, final HeliumAdError heliumAdError) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            if (null == heliumAdError) {
                                LogUtil.i(TAG, "interstitial bidding didCache()  placement = " + placement + "   success ");
                                // bidderLoadSuccess comes before notifyLoadSuccess, which stores
                                // interstitialAd for doShowBidInterstitialAd to cast back.
                                ChartboostAdapter.this.getBidderLoadListener(placement).bidderLoadSuccess(getJsonObject(winningBidInfo, placement, INTERSTITIAL));

                                notifyLoadSuccess(placement, interstitialAd);
                            } else {
                                LogUtil.i(TAG, "interstitial bidding didCache()  placement = " + placement + "  heliumAdError code = " + heliumAdError.getCode() + "  msg =  " + heliumAdError.getMessage());
                                // Errors go only to notifyLoadError, after conversion by
                                // Utils.converBiddingAdError.
                                notifyLoadError(placement, Utils.converBiddingAdError(heliumAdError));
                            }
                            return false;
                        }
                    });
                }
            });


        }

        @Override
        public void didShow(final String placement, final HeliumAdError heliumAdError) {
            LogUtil.i(TAG, "interstitial bidding didShow()  placement = " + placement);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            if (null != heliumAdError) {
                                LogUtil.i(TAG, "interstitial bidding didShow()  placement = " + placement + "  heliumAdError code = " + heliumAdError.getCode() + "  msg =  " + heliumAdError.toString());
                                notifyShowError(placement, AdError.AdShowFail.extra(heliumAdError.getMessage()));
                                return false;
                            }
                            // A non-null heliumAdError is reported as a show error above, not as a
                            // show.
                            ChartboostAdapter.this.getBidderLoadListener(placement).biddershow(getJsonObject(winningBidInfo, placement, INTERSTITIAL));
                            // notifyAdShow follows biddershow, matching the rewarded order.
                            notifyAdShow(placement);
                            return false;
                        }
                    });
                }
            });

        }

        @Override
        public void didClose(final String placement, final HeliumAdError heliumAdError) {
            LogUtil.i(TAG, "interstitial bidding didShow()  placement = " + placement);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            if (null != heliumAdError) {
                                LogUtil.i(TAG, "interstitial bidding didShow()  placement = " + placement + "  heliumAdError code = " + heliumAdError.getCode() + "  msg =  " + heliumAdError.toString());
                            }
                            // As in the rewarded listener, the close is reported even when an
                            // error arrives with it.
                            notifyAdClose(placement);
                            return false;
                        }
                    });
                }
            });

        }
    }


}
