/*
 * Connects Google Mobile Ads to the HeliumAdapter interface for interstitials (adType 0) and
 * rewarded ads (adType 1). load and show post their work to the main looper of HeliumSdk's
 * context. The static helpers there build the AdMob objects and attach callbacks that pass events
 * to the partner listener. readyToShow posts a loaded check to that same thread and blocks its
 * caller on a lock until the answer arrives or the timeout runs out. The static personalizedAds
 * flag, set by setGDPR, decides whether requests carry the "npa" extra.
 */
package com.chartboost.heliumsdk.admobadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;
import com.chartboost.heliumsdk.utils.HeliumAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;

public class AdMobAdapter implements HeliumAdapter {

    /**
     * Static, so it is shared by every instance. setGDPR() sets it, and interstitial and rewarded
     * requests read it.
     */
    private static Boolean personalizedAds = true;
    /**
     * This is the number of milliseconds readyToShow waits for the main-thread check before it
     * gives up.
     */
    private static int IS_READY_TO_SHOW_TIMEOUT = 2000;


    /**
     * The listener is set before loadAd, so the result of this request reaches the partner
     * listener.
     */
    private static void loadInterstitial(final Context context, String unitID, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        final InterstitialAd adMobInterstitial = new InterstitialAd(context);

        adMobInterstitial.setAdUnitId(unitID);
        adMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The InterstitialAd itself is the handle that later comes back into show() and
                // readyToShow().
                partnerAdapterAdListener.onAdapterLoadedAd(adMobInterstitial, null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failure still hands over the ad object, with code 7. AdMob's own errorCode is
                // not forwarded.
                partnerAdapterAdListener.onAdapterLoadedAd(adMobInterstitial, new HeliumAdError("AdMob Failed to load ad", 7));
            }

            @Override
            public void onAdOpened() {
                partnerAdapterAdListener.onAdapterShowedAd(adMobInterstitial, null);
            }

            // Leaving the application is not reported to the partner listener.
            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClicked() {
                partnerAdapterAdListener.onAdapterClickedAd(adMobInterstitial, null);
            }

            @Override
            public void onAdClosed() {
                partnerAdapterAdListener.onAdapterClosedAd(adMobInterstitial, null);
            }
        });

        AdRequest adRequest;
        // The extras bundle is added only when personalizedAds is false. Otherwise a plain request
        // is built.
        if (!personalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        adMobInterstitial.loadAd(adRequest);
    }


    private static void loadRewarded(final Context context, String unitID, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        // The unit id is bound when the object is built. The load callback gets no ad argument, so
        // this final local is what gets passed on.
        final RewardedAd adMobRewarded = new RewardedAd(context, unitID);

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                partnerAdapterAdListener.onAdapterLoadedAd(adMobRewarded, null);
            }
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // As with interstitials, a failed load reports the ad with code 7 and drops
                // errorCode.
                partnerAdapterAdListener.onAdapterLoadedAd(adMobRewarded, new HeliumAdError("AdMob Failed to load ad", 7));
            }
        };

        // As for interstitials, an "npa" extra of "1" asks AdMob for non-personalized ads.
        AdRequest.Builder rewardedRequest = new AdRequest.Builder();
        if (!personalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            rewardedRequest.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras);
        }
        adMobRewarded.loadAd(rewardedRequest.build(), adLoadCallback);
    }


    /**
     * Open, click and close events for interstitials come from the AdListener attached at load, so
     * this helper only starts the show.
     */
    private static void showInterstitial(Object adMobInterstitial, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        if (adMobInterstitial instanceof InterstitialAd) {
            if (((InterstitialAd) adMobInterstitial).isLoaded()) {
                ((InterstitialAd) adMobInterstitial).show();
                return;
            }
        }
        // A null ad, an ad of the wrong type or an ad that is not loaded ends here as a show error
        // with code 7.
        partnerAdapterAdListener.onAdapterShowedAd(adMobInterstitial, new HeliumAdError("AdMob failed to show", 7));
    }


    /**
     * Unlike interstitials, rewarded callbacks are attached here at show time, not at load.
     */
    private static void showRewarded(final Object adMobRewarded, final Context context, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        if (adMobRewarded instanceof RewardedAd) {
            if (((RewardedAd) adMobRewarded).isLoaded()) {
                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                        partnerAdapterAdListener.onAdapterShowedAd(adMobRewarded, null);
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                        partnerAdapterAdListener.onAdapterClosedAd(adMobRewarded, null);
                    }

                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem reward) {
                        // User earned reward.
                        partnerAdapterAdListener.onAdapterRewardedAd(adMobRewarded, reward.getType()+" : "+reward.getAmount(), null);
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display
                        partnerAdapterAdListener.onAdapterShowedAd(adMobRewarded, new HeliumAdError("AdMob failed to show rewarded ad", 7));
                    }
                };

                // RewardedAd.show needs an Activity. With any other Context nothing is shown and a
                // show error with code 7 is reported.
                if (context instanceof Activity) {
                    ((RewardedAd) adMobRewarded).show((Activity) context, adCallback);
                } else {
                    partnerAdapterAdListener.onAdapterShowedAd(adMobRewarded, new HeliumAdError("AdMob failed to show rewarded ad", 7));
                }
                return;
            }
        }
        // A null ad, an ad of the wrong type or an ad that is not loaded reports failure without
        // any attempt to show.
        partnerAdapterAdListener.onAdapterShowedAd(adMobRewarded, new HeliumAdError("AdMob failed to show", 7));
    }



    @Override
    public void setUp(final Context context, HashMap config, final BasePartnerProxy.PartnerAdapterInitListener partnerAdapterInitListener) {
        // The app id is optional. Without it MobileAds.initialize is skipped, but success is still
        // reported below.
        String appID = (String) config.get("admob_app_id");
        if (appID != null) {
            MobileAds.initialize(context, (String) config.get("admob_app_id"));
        }
        // Success is reported right away and does not wait for MobileAds to finish initializing.
        partnerAdapterInitListener.onAdapterInit(null);
    }

    @Override
    public String getVersion() {
        return MobileAds.getVersionString();
    }

    @Override
    public void load(final Context context, int adType, final Bid bid, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        // The work is posted, so load returns before the request starts. An adType other than 0 or
        // 1 posts nothing and never calls the listener.
        Handler handler = new Handler(HeliumSdk.getContext().getMainLooper());

        // adType 0 is an interstitial, 1 a rewarded ad
        switch (adType) {
            case 0:
                handler.post(new Runnable() {
                    public void run() {
                        loadInterstitial(context, bid.partnerPlacementName, partnerAdapterAdListener);
                    }
                });
                break;
            case 1:
                handler.post(new Runnable() {
                    public void run() {
                        loadRewarded(context, bid.partnerPlacementName, partnerAdapterAdListener);
                    }
                });
                break;
        }
    }

    @Override
    public void show(final Context context, String identifier, int adType, Object ad, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        // As in load, the show runs later on the main thread. An adType other than 0 or 1 does
        // nothing.
        Handler handler = new Handler(HeliumSdk.getContext().getMainLooper());

        switch (adType) {
            case 0:
                handler.post(new Runnable() {
                    public void run() {
                        showInterstitial(ad, partnerAdapterAdListener);
                    }
                });
                break;
            case 1:
                handler.post(new Runnable() {
                    public void run() {
                        showRewarded(ad, context, partnerAdapterAdListener);
                    }
                });
                break;
        }
    }

    @Override
    public boolean readyToShow(int adType, final Object ad) {
        Handler handler = new Handler(HeliumSdk.getContext().getMainLooper());

        // The one-element array lets the runnable write the result. null means the main thread has
        // not answered yet.
        final Boolean isReadyToShow[] = new Boolean[1];
        final Object lock = new Object();

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(lock) {
                    if (ad instanceof InterstitialAd) {
                        isReadyToShow[0] = ((InterstitialAd) ad).isLoaded();
                    } else if (ad instanceof RewardedAd) {
                        isReadyToShow[0] = ((RewardedAd) ad).isLoaded();
                    } else {
                        isReadyToShow[0] = false;
                    }
                    // notify wakes the caller if it is already waiting in lock.wait below.
                    lock.notify();
                }
            }
        });

        try {
            synchronized(lock) {
                // The check may already have run on the main thread
                if (isReadyToShow[0] == null) {
                    // The wait is capped at IS_READY_TO_SHOW_TIMEOUT, so the result can still be
                    // null when it returns.
                    lock.wait(IS_READY_TO_SHOW_TIMEOUT);
                }
                // A null result after the timeout counts as not ready.
                return isReadyToShow[0] != null && isReadyToShow[0];
            }
        } catch (InterruptedException e) {
            // An interrupted wait counts as not ready.
            return false;
        }
    }

    @Override
    public void setGDPR(Boolean applies) {
        // When GDPR applies, later interstitial and rewarded requests ask for non-personalized ads.
        personalizedAds = !applies;
    }

    @Override
    public HashMap<String, String> getBidderInfo() {
        // This adapter reports no bidder info; each call returns a new empty map.
        return new HashMap<>();
    }
}
