package com.minovex.learnings.core.render;

import com.minovex.learnings.core.ViewControllerListener;

/**
 * Builds the view of one creative type into the spec's root view.
 */
public interface BaseRenderFactory {
    void renderView(RenderSpec spec, ViewControllerListener listener);
}
