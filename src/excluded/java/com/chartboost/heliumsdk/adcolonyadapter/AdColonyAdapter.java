/*
 * Connects the AdColony SDK to the HeliumAdapter interface. setUp reads the app id and zone list
 * from config and configures AdColony. load requests an ad for the bid's placement and passes
 * AdColony's fill, open, click and close events to the partner listener. show and readyToShow get
 * back the AdColonyInterstitial that load handed out. Rewarded loads first set a reward listener
 * through a static AdColony call, then check the zone. setGDPR pushes GDPR flags through app
 * options.
 */
package com.chartboost.heliumsdk.adcolonyadapter;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;
import com.chartboost.heliumsdk.utils.HeliumAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class AdColonyAdapter implements HeliumAdapter {

    @Override
    public void setUp(final Context context, HashMap config, final BasePartnerProxy.PartnerAdapterInitListener listener) {
        String appId = (String) config.get("adc_app_id");
        try {
            // adc_zone_ids holds a JSON array as text. For example, "[\"z1\",\"z2\"]" gives zones
            // {"z1","z2"}. Text that does not parse throws JSONException, which is reported below
            // as an init error.
            JSONArray jsonArray = new JSONArray((String) config.get("adc_zone_ids"));
            String[] zones = new String[jsonArray.length()];
            for (int i=0; i<jsonArray.length(); i++) {
                // toString turns non-string entries into zone ids too. For example, the number 5
                // becomes "5".
                zones[i] = jsonArray.get(i).toString();
            }

            // The context is cast to Activity. The boolean that configure returns decides whether
            // init reports null (success) or an Error.
            if(AdColony.configure((Activity) context, appId, zones)) {
                listener.onAdapterInit(null);
            } else {
                listener.onAdapterInit(new Error("AdColony setUp failed"));
            }
        } catch (JSONException e) {
            listener.onAdapterInit(new Error("AdColony setUp failed: Failed to set Zones"));
        }
    }

    @Override
    public String getVersion() {
        return AdColony.getSDKVersion();
    }

    @Override
    public void load(Context context, int adType, final Bid bid, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        AdColonyInterstitialListener ADCListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                // The filled AdColonyInterstitial is the ad object that show() and readyToShow()
                // later receive and cast.
                partnerAdapterAdListener.onAdapterLoadedAd(adColonyInterstitial, null);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                // A no-fill uses code 11, which tells it apart from the code 7 used for a zone
                // that is not rewarded.
                partnerAdapterAdListener.onAdapterLoadedAd(null, new HeliumAdError("Interstitial onPartnerLoadedAdError", 11));
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                partnerAdapterAdListener.onAdapterShowedAd(ad, null);
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                partnerAdapterAdListener.onAdapterClickedAd(ad, null);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                partnerAdapterAdListener.onAdapterClosedAd(ad, null);
            }
        };

        // adType 1 is a rewarded ad
        if (adType == 1) {
            AdColony.setRewardListener(new AdColonyRewardListener() {
                @Override
                public void onReward(AdColonyReward reward) {
                    // Only the amount is forwarded, as text (an amount of 10 becomes "10"), and
                    // the ad argument is null.
                    partnerAdapterAdListener.onAdapterRewardedAd(null, String.valueOf(reward.getRewardAmount()), null);
                }
            });

            // A zone that is not set up as rewarded is reported as a load error with code 7, and
            // no ad is requested.
            if (!AdColony.getZone(bid.partnerPlacementName).isRewarded()) {
                partnerAdapterAdListener.onAdapterLoadedAd(null, new HeliumAdError("Interstitial onPartnerLoadedAdError", 7));
                return;
            }
        }

        // Interstitial and rewarded loads both go through requestInterstitial, so the only
        // difference is the zone that is asked for.
        AdColony.requestInterstitial(bid.partnerPlacementName, ADCListener);
    }

    @Override
    public void show(Context context, String identifier, int adType, Object ad, BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        ((AdColonyInterstitial) ad).show();
    }

    @Override
    public boolean readyToShow(int adType, Object ad) {
        if (ad instanceof AdColonyInterstitial) {
            // An expired ad counts as not ready. Any other object, null included, fails the
            // instanceof test and gives false.
            return !((AdColonyInterstitial) ad).isExpired();
        }
        return false;
    }

    @Override
    public void setGDPR(Boolean applies) {
        AdColonyAppOptions options = new AdColonyAppOptions();
        options.setGDPRRequired(applies);
        // The consent string follows the flag: "1" when GDPR is not required and "0" when it is.
        if (!applies) {
            options.setGDPRConsentString("1");
        }
        if (applies) {
            options.setGDPRConsentString("0");
        }
        AdColony.setAppOptions(options);
    }

    @Override
    public HashMap<String, String> getBidderInfo() {
        // This adapter reports no bidder info; each call returns a new empty map.
        return new HashMap<>();
    }

}
