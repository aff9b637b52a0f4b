/*
 * Public interstitial object that forwards each call to its own AdViewController, which holds all
 * the state. setAdUnitId must come before loadAd. show is meant for after isValid returns true.
 * destroy drops the loaded data and the callback object.
 */
package com.minovex.learnings.interstitial;

import android.content.Context;

import com.minovex.learnings.AdListener;
import com.minovex.learnings.core.Ad;

public class InterstitialAd implements Ad {

    static final String TAG = "learnings_InterstitialAd";
    private String mAdUnitId;
    private AdViewController mAdViewController;

    public InterstitialAd(Context context) {
        mAdViewController = new AdViewController(context);
    }


    /**
     * Kept here and also passed on, because the controller uses it for the request path and for
     * the ObjectStore keys.
     */
    public void setAdUnitId(String unitId) {
        this.mAdUnitId = unitId;
        mAdViewController.setAdUnitId(mAdUnitId);
    }

    public void setAdListener(AdListener adListener) {
        mAdViewController.setIADListener(adListener);
    }

    public void setCountDown(int countDown) {
        mAdViewController.setCountDown(countDown);
    }

    @Override
    public void loadAd() {
        mAdViewController.loadAd();
    }


    @Override
    public void destroy() {
        mAdViewController.destroy();
    }

    @Override
    public double getPrice() {
        return mAdViewController.getPrice();
    }

    public void show() {
        mAdViewController.show();
    }

    public boolean isValid() {
        return mAdViewController.isValid();
    }

}
