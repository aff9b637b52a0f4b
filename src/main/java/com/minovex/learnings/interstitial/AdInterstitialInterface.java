package com.minovex.learnings.interstitial;

/**
 * InterstitialActivity reports the shown ad, its clicks and its dismissal here.
 */
public interface AdInterstitialInterface {
    void onAdInterstitialShow();

    void onAdInterstitialClicked();

    void onAdInterstitialDismiss();
}
