package com.chartboost.heliumsdk.tapjoyadapter;

import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;
import com.chartboost.heliumsdk.utils.HeliumAdapter;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// Tap Joy Interstitial Video and Rewarded Video
public class TapjoyAdapter implements HeliumAdapter {


    // TJPlacement - Manages lifecycle events, sending analytics, and displaying content
    private static TJPlacement getPlacement(final String placementName, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        // Each call builds a new listener bound to this load's partner listener, so callbacks
        // reach the load that created the placement.
        return Tapjoy.getPlacement(placementName,
                new TJPlacementListener() {
                    @Override
                    public void onRequestFailure(TJPlacement placement, TJError error) {
                        // A failed request goes through the load callback with code 7, with the
                        // placement as the ad object.
                        partnerAdapterAdListener.onAdapterLoadedAd(placement, new HeliumAdError("Tapjoy Request Failure ", 7));
                    }
                    @Override
                    public void onContentReady(TJPlacement placement) {
                        // Load success is reported only here, not in onRequestSuccess, so the
                        // loaded callback matches isContentReady in readyToShow.
                        partnerAdapterAdListener.onAdapterLoadedAd(placement,null);
                    }
                    @Override
                    public void onContentShow(TJPlacement placement) {
                        partnerAdapterAdListener.onAdapterShowedAd(placement,null);

                    }
                    @Override
                    public void onContentDismiss(TJPlacement placement) {
                        partnerAdapterAdListener.onAdapterClosedAd(placement, null);
                    }

                    @Override
                    public void onClick(TJPlacement p) {
                        partnerAdapterAdListener.onAdapterClickedAd(p, null);
                    }
                    // Tap Joy Callbacks which aren't implemented which we don't use
                    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {}
                    public void onRequestSuccess(TJPlacement placement) {}
                    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {}
                 } );
    }

    // TJPlacementVideoListener - Manages Vidoes when onVideoComplete is in place a user is rewarded
    private static void setVideoListener(TJPlacement placement, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        placement.setVideoListener(new TJPlacementVideoListener() {
            @Override
            public void onVideoComplete(TJPlacement p) {
                // The reward is reported with an empty string and no error.
                partnerAdapterAdListener.onAdapterRewardedAd(p, "", null);
            }
            @Override
            public void onVideoError(TJPlacement p, String message) {}
            @Override
            public void onVideoStart(TJPlacement p) {}
        });
    }

    // Connect the Tap Joy SDK with the sdk_key from the partner parameters
    @Override
    public void setUp(Context context, HashMap partnerParameters, final BasePartnerProxy.PartnerAdapterInitListener partnerAdapterInitListener) {
        Tapjoy.connect(context, (String)partnerParameters.get("sdk_key"), TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS,
                new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        // A null error tells the init listener that the connection succeeded.
                        partnerAdapterInitListener.onAdapterInit(null);
                    }
                    @Override
                    public void onConnectFailure() {
                        partnerAdapterInitListener.onAdapterInit(new Error("Connection Failure"));
                    }
                });

    }

    /** Version of the Tapjoy SDK.
        @return The Tapjoy SDK version
     */
    @Override
    public String getVersion() {
        return Tapjoy.getVersion();
    }

    // Load TapJoy Content
    @Override
    public void load(final Context context, final int adType, final Bid bid, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        final TJPlacement placement = getPlacement(bid.partnerPlacementName, partnerAdapterAdListener);

        //Create auction data
        if( !bid.isMediation() ) {
            try {
                JSONObject json = bid.getJSONResponse();
                getBidderInfo();
                HashMap auctionData = new HashMap();
                // The Tapjoy bid data is a JSON string nested in the bid response
                String tjData = json.getJSONObject("ext").getJSONObject("bidder").getJSONObject("tapjoy").getString("tj_data");
                // The inner tj_data string is parsed as its own JSON object, and its "id" and
                // "ext_data" become the auction data. A missing key or a malformed string throws
                // JSONException, which ends the load below before any content is requested.
                json = new JSONObject(tjData);
                auctionData.put("id", json.getString("id"));
                auctionData.put("ext_data", json.getString("ext_data"));
                placement.setMediationName("HELIUM");
                placement.setAdapterVersion("HELIUM_1.0");
                placement.setAuctionData(auctionData);
            } catch (JSONException e) {
                // A bidding parse failure is reported against bid.adIdentifier with code 4,
                // because no content will be requested for this placement.
                partnerAdapterAdListener.onAdapterLoadedAd(bid.adIdentifier, new HeliumAdError("onPartnerLoadedAdError", 4));
                return;
            }
        }

        // 0: interstitial, 1: rewarded
        switch(adType) {
            // Any adType other than 0 or 1 requests nothing, and no load callback ever fires.
            case 0:
                placement.requestContent();
                break;
            case 1:
                // Only rewarded placements get the video listener, so only they report a reward
                // when the video completes.
                setVideoListener(placement, partnerAdapterAdListener);
                placement.requestContent();
                break;
        }

    }


    // Show Tap Joy SDK content, in our case content is either a reward video or interstitial video
    @Override
    public void show(Context context, String placementName, final int adType, final Object ad, final BasePartnerProxy.PartnerAdapterAdListener partnerAdapterAdListener) {
        // Report an error if ad isn't a TJPlacement
        if(ad instanceof TJPlacement) {
            ((TJPlacement) ad).showContent();
        } else {
            // Anything other than a TJPlacement fails the show with code 11, and nothing is shown.
            partnerAdapterAdListener.onAdapterShowedAd(ad, new HeliumAdError("Tapjoy failed to show ad", 11) );
        }
    }

    // Ready to show if it's of type TJPLacement and the content is ready
    @Override
    public boolean readyToShow(final int adType, final Object ad) {
        // The ad object is the placement passed to onAdapterLoadedAd. Anything else, including
        // null, is never ready.
        return ad instanceof TJPlacement && ((TJPlacement)ad).isContentReady();
    }


    /** Set the GDPR status
        @param status whether GDPR applies
     */
    @Override
    public void setGDPR(final Boolean status) {
        // status must not be null, because unboxing it throws NullPointerException. When GDPR
        // applies, consent is set to "0"; otherwise it is set to "1".
        if(status) {
            Tapjoy.setUserConsent("0");
        } else {
            Tapjoy.setUserConsent("1");
        }
        Tapjoy.subjectToGDPR(status);


    }

    // Return the TapJoy specific info
    @Override
    public HashMap<String, String> getBidderInfo() {
        HashMap<String, String> bidderInfo = new HashMap();
        bidderInfo.put("token", Tapjoy.getUserToken());
        return bidderInfo;
    }
}
