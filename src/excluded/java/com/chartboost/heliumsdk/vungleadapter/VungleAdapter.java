/*
 * Bridges the Vungle SDK into the Helium mediation interface for interstitial and rewarded ads.
 * The Vungle placement name string identifies an ad throughout: load reports
 * bid.partnerPlacementName as the ad object, and readyToShow and show expect a placement name
 * back. Vungle results arrive through callbacks and are forwarded to the Helium listener. show
 * turns the single end-of-ad callback into separate reward, click and close events.
 */
package com.chartboost.heliumsdk.vungleadapter;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;
import com.chartboost.heliumsdk.utils.HeliumAdapter;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;

public class VungleAdapter implements HeliumAdapter {

    // Initialize Vungle
    @Override
    public void setUp(Context context, HashMap partnerParameters, final BasePartnerProxy.PartnerAdapterInitListener partnerAdapterInitListener) {
        // The cast assumes the value, when present, is a String; a missing key yields null and
        // takes the error branch below instead of calling Vungle.
        String app_id = (String) partnerParameters.get("vungle_app_id");

        if( app_id != null ) {
            Vungle.init(app_id, context.getApplicationContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    partnerAdapterInitListener.onAdapterInit(null);
                }
                @Override
                public void onError(VungleException exception) {
                    // Init failures are wrapped in a plain Error carrying only the Vungle message,
                    // the same form used for the missing-ID case.
                    partnerAdapterInitListener.onAdapterInit(new Error(exception.getMessage()));
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) { }
            });
        } else {
            // Reported synchronously, so the init listener fires before setUp returns.
            partnerAdapterInitListener.onAdapterInit(new Error("Missing Vungle App ID"));
        }
    }

    // Version of Vungle SDK
    @Override
    public String getVersion() {
        // Returned as a literal rather than queried from the Vungle SDK.
        return "6.5.2";
    }

    // Load a specific Vungle Placement
    @Override
    public void load(final Context context, final int adType, final Bid bid, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {

        // Only the bid's placement name is used; adType and context play no part in loading, and
        // no bid or auction data is passed to Vungle.
        Vungle.loadAd(bid.partnerPlacementName, new LoadAdCallback() {
            @Override
            public void onAdLoad(String placementId) {
                // The bid's placement name, not the placementId argument, becomes the ad object
                // handed back to Helium.
                partnerAdapterAdListener.onAdapterLoadedAd(bid.partnerPlacementName,null);
            }

            @Override
            public void onError(String placementId, VungleException exception) {
                partnerAdapterAdListener.onAdapterLoadedAd(bid.partnerPlacementName, new HeliumAdError("Vungle failed to load Ad: ", 7));
            }
        });

    }

    // Show Vungle Ad
    @Override
    public void show(Context context, final String adUnitID, final int adType, final Object ad, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        // Check if Ad can play
        if(Vungle.canPlayAd(adUnitID)) {
            // Playback is driven by adUnitID alone; the ad object is not read here, and no ad
            // config is passed.
            Vungle.playAd(adUnitID, null, new PlayAdCallback() {
                @Override
                public void onAdStart(String placementId) {
                    partnerAdapterAdListener.onAdapterShowedAd(adUnitID, null);
                }

                @Override
                public void onAdEnd(String placementId, boolean completed, boolean clicked) {
                    // 1: rewarded; the reward is given only when completed is true (watched to the end)
                    if(adType == 1 && completed) {
                        partnerAdapterAdListener.onAdapterRewardedAd(adUnitID, "", null);
                    }
                    // The click is reported only when clicked is true. Close is always the last
                    // callback.
                    if(clicked) {
                        partnerAdapterAdListener.onAdapterClickedAd(adUnitID, null);
                    }
                    partnerAdapterAdListener.onAdapterClosedAd(adUnitID, null);
                }

                @Override
                public void onError(String placementId, VungleException exception) {
                    // A play error is reported as a failed show, and no close event follows it
                    // from this callback.
                    partnerAdapterAdListener.onAdapterShowedAd(adUnitID, new HeliumAdError("Vungle Show error", 7));
                }
            });

        }
        else {
            // When Vungle reports the placement cannot play, the failure is reported synchronously
            // and playAd is never called.
            partnerAdapterAdListener.onAdapterShowedAd(adUnitID, new HeliumAdError("Vungle Show error", 7));
        }

    }

    // Is Vungle Ad playable or will it fail on show
    @Override
    public boolean readyToShow(final int adType, final Object ad) {
        // Throws ClassCastException if ad is not a String; the placement name reported by load
        // satisfies this.
        return Vungle.canPlayAd((String)ad);
    }

    // Set GDPR
    @Override
    public void setGDPR(final Boolean GDPRApplies) {
        // Unboxing throws NullPointerException when GDPRApplies is null.
        boolean consentStatus = GDPRApplies;
        String consentMessageVersion = "";

        if (consentStatus) {
            // True maps to OPTED_OUT and false to OPTED_IN; the same consentMessageVersion is
            // passed in both cases.
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, consentMessageVersion);
        } else {
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, consentMessageVersion);
        }

    }

    // Vungle Bidder Info
    @Override
    public HashMap<String, String> getBidderInfo() {
        // Vungle contributes no bidder fields, so the map is empty.
        return new HashMap<>();
    }
}
