package com.minovex.learnings;

/**
 * The app's callbacks for one banner or interstitial. They arrive on the main thread.
 */
public interface AdListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdError error);

    void onAdClosed();

    void onAdClick();

    void onAdShow();
}
