/*
 * Holds the state of one interstitial. It loads an ad through AdRepository, keeps the parsed data
 * and launches InterstitialActivity to show it. The activity is started by intent, so show passes
 * the data and a callback object to it through ObjectStore, under keys built from the ad unit id.
 * The activity's events come back through that object to the app's AdListener. mIsLoaded tracks
 * whether a loaded ad is ready and not yet shown.
 */
package com.minovex.learnings.interstitial;

import android.content.Context;
import android.content.Intent;

import com.minovex.learnings.AdError;
import com.minovex.learnings.AdListener;
import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.core.data.ObjectStore;
import com.minovex.learnings.internal.AdRepository;

/**
 * 广告逻辑处理类
 */
public class AdViewController {
    private static final String TAG = "ADSDK_L.Inter.VC";
    public static final int DEFAULT_COUNTDOWN_SECONDS = 5;
    private AdRepository mAdRepository;
    private Context mContext;
    private LearningsData mLearningsData;
    /**
     * Seconds before the back key works in the activity; passed to it as an intent extra.
     */
    private int countDown = DEFAULT_COUNTDOWN_SECONDS;
    private AdListener mAdListener;
    private boolean mIsLoaded = false;
    private String mAdUnitId;

    public AdViewController(Context context) {
        mAdRepository = new AdRepository();
        this.mContext = context;
    }

    public void setCountDown(int countdown) {
        this.countDown = countdown;
    }

    public void setIADListener(AdListener listener) {
        this.mAdListener = listener;
    }

    public void setAdUnitId(String unitId) {
        this.mAdUnitId = unitId;
    }

    /**
     * The unit id goes into the request path, so setAdUnitId must come first. A successful load
     * replaces mLearningsData; a failure clears the ready flag but keeps any earlier data.
     */
    public void loadAd() {
        mAdRepository.requestLearningAd(mAdUnitId, new AdRepository.IAdLoadListener() {
            @Override
            public void onSuccess(LearningsData data) {
                mLearningsData = data;
                mIsLoaded = true;
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }

            @Override
            public void onError(AdError e) {
                mIsLoaded = false;
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(e);
                }
            }
        });
    }

    public void show() {
        Intent intent = new Intent();
        intent.setClass(mContext, InterstitialActivity.class);
        intent.putExtra("countdown_seconds", countDown);
        // With unit id "abc", the keys are "abc_inter_data" and "abc_inter_interface", and the
        // activity reads them back under the same names. If no ad was loaded, the stored data is
        // null and the activity finishes at once.
        ObjectStore.add(mAdUnitId + "_inter_data", mLearningsData);
        ObjectStore.add(mAdUnitId + "_inter_interface", mAdInterstitialInterface);
        intent.putExtra("adunit_id", mAdUnitId);
        // Required because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        // After one show, isValid returns false until another load succeeds, while getPrice still
        // reports the shown ad's bid.
        mIsLoaded = false;
    }


    public void destroy() {
        mLearningsData = null;
        mIsLoaded = false;
        mAdInterstitialInterface = null;
    }

    public boolean isValid() {
        return mIsLoaded;
    }

    public double getPrice() {
        return mLearningsData != null ? mLearningsData.getBids() : 0;
    }

    /**
     * Reads mAdListener at each event, so a listener set after show still receives the callbacks.
     */
    private AdInterstitialInterface mAdInterstitialInterface = new AdInterstitialInterface() {

        @Override
        public void onAdInterstitialShow() {
            if (mAdListener != null) {
                mAdListener.onAdShow();
            }
        }

        @Override
        public void onAdInterstitialClicked() {
            if (mAdListener != null) {
                mAdListener.onAdClick();
            }
        }

        @Override
        public void onAdInterstitialDismiss() {
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
        }
    };
}
