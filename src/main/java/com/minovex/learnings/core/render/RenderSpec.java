package com.minovex.learnings.core.render;

import android.widget.FrameLayout;

import com.minovex.learnings.core.AdSize;
import com.minovex.learnings.core.data.LearningsData;

/**
 * What a render factory needs: the view to fill, the ad and its size.
 */
public class RenderSpec {
    public final FrameLayout mRootView;
    public final LearningsData mData;
    public final AdSize mAdSize;

    public RenderSpec(FrameLayout rootView, LearningsData data, AdSize adSize) {
        mRootView = rootView;
        mData = data;
        mAdSize = adSize;
    }
}
