/*
 * Holds a fixed ad width and height, with two shared presets, and converts each dimension for a
 * given Context by passing it through DeviceUtil.getPxFromDP.
 */
package com.minovex.learnings.core;

import android.content.Context;

import com.minovex.learnings.utils.DeviceUtil;

public class AdSize {


    public static final AdSize BANNER = new AdSize(320, 50);

    public static final AdSize SCREEN = new AdSize(720, 1280);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public final int getWidth() {
        return mWidth;
    }

    /**
     * Recomputed on every call, so the result follows whichever Context is passed in.
     */
    public final int getWidthInPixels(Context context) {
        return DeviceUtil.getPxFromDP(context, getWidth());
    }

    public final int getHeight() {
        return mHeight;
    }

    public final int getHeightInPixels(Context context) {
        return DeviceUtil.getPxFromDP(context, getHeight());
    }

}
