package com.minovex.learnings.core;

import android.view.View;

import com.minovex.learnings.AdError;

/**
 * A render factory reports the rendered view, a render failure and each click here.
 */
public interface ViewControllerListener {
    void onAdLoadSuccess(View view);

    void onAdLoadError(AdError e);

    void onAdClicked();
}
