package com.minovex.learnings.core;

/**
 * What every ad format offers: load it, read its price, release it.
 */
public interface Ad {
    void loadAd();

    double getPrice();

    void destroy();
}
