/*
 * Renders an ad as a single image. It builds an ImageView sized to the spec's AdSize in pixels,
 * starts a Glide load of the ad's image URL into it at that size, and replaces the root view's
 * children with it. A tap runs ActionUtils.performClick with the ad data, logs the click link and
 * notifies the listener. The listener may be null; it gets onAdLoadSuccess with the root view once
 * the image view is attached, or onAdLoadError with code 6 and the exception message if any step
 * throws.
 */
package com.minovex.learnings.banner.factories;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.minovex.learnings.AdError;
import com.minovex.learnings.action.ActionUtils;
import com.minovex.learnings.core.AdSize;
import com.minovex.learnings.core.ViewControllerListener;
import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.core.render.BaseRenderFactory;
import com.minovex.learnings.core.render.RenderSpec;
import com.minovex.learnings.utils.LogUtil;

public class ImageRenderFactory implements BaseRenderFactory {

    private static final String TAG = "AD.Learnings.ImageRender";

    @Override
    public void renderView(RenderSpec spec, final ViewControllerListener listener) {
        try {
            View rootView = spec.mRootView;
            Context context = rootView.getContext();
            final AdSize adSize = spec.mAdSize;
            final LearningsData learningsData = spec.mData;
            ImageView imageView = new ImageView(context);
            // The same params object sizes the ImageView and is passed again to addView below, so
            // the view fills exactly the ad box.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adSize.getWidthInPixels(context), adSize.getHeightInPixels(context));

            // CENTER_CROP fills the whole box and crops whatever overflows, instead of
            // letterboxing an image whose aspect ratio differs.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imageView.setLayoutParams(layoutParams);

            // override makes Glide decode the image at the view's pixel size rather than its full
            // source size.
            RequestBuilder requestBuilder = Glide.with(context).load(learningsData.getImageUrl())
                    .override(adSize.getWidthInPixels(context), adSize.getHeightInPixels(context));

            // Glide loads asynchronously, so the success callback below fires once the view is
            // attached, not when the image arrives.
            requestBuilder.into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 执行点击
                    ActionUtils.performClick(view.getContext(), learningsData);

                    LogUtil.i(TAG, "click  url :" + learningsData.getClickLink());
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }
            });

            // Clearing first means rendering again into the same root leaves only one image.
            spec.mRootView.removeAllViews();
            spec.mRootView.addView(imageView, 0, layoutParams);
            if (listener != null) {
                listener.onAdLoadSuccess(spec.mRootView);
            }
        } catch (Throwable e) {
            if (listener != null) {
                listener.onAdLoadError(new AdError(6, e.getMessage()));
            }
        }

    }
}
