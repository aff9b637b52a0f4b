package com.minovex.adsdk.common;

/**
 * The size of a splash ad. MinovexAd chooses none, so splash loads get null.
 */
public class AdSize {
}
