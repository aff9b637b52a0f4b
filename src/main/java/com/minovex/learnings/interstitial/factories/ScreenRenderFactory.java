package com.minovex.learnings.interstitial.factories;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.minovex.learnings.banner.factories.ImageRenderFactory;
import com.minovex.learnings.core.ViewControllerListener;
import com.minovex.learnings.core.render.RenderSpec;

/**
 * Renders the ad as ImageRenderFactory does, then lets the image fill the whole root view, for the
 * interstitial screen.
 */
public class ScreenRenderFactory extends ImageRenderFactory {

    @Override
    public void renderView(RenderSpec spec, ViewControllerListener listener) {
        super.renderView(spec, listener);
        if (spec.mRootView.getChildCount() > 0) {
            spec.mRootView.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
