/*
 * Drives banner loads. loadAd asks AdRepository for ad data under the current ad unit id, picks a
 * render factory by the data's creative type, and lets that factory fill the root FrameLayout. A
 * successful render reports onAdLoaded and then attaches a BannerVisibilityTracker, whose
 * visibility callback reports the impression through TrackerUtils and onAdShow. Clicks go to
 * TrackerUtils and then onAdClick. Each failure ends in onAdFailedToLoad, whether it is a
 * repository error, a null result, an unknown type or a render error. The last delivered data
 * backs getPrice until destroy clears it.
 */
package com.minovex.learnings.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.minovex.learnings.AdError;
import com.minovex.learnings.AdListener;
import com.minovex.learnings.banner.factories.ImageRenderFactory;
import com.minovex.learnings.core.AdSize;
import com.minovex.learnings.core.TrackerUtils;
import com.minovex.learnings.core.ViewControllerListener;
import com.minovex.learnings.core.data.CreativeType;
import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.core.render.BaseRenderFactory;
import com.minovex.learnings.core.render.RenderSpec;
import com.minovex.learnings.internal.AdRepository;
import com.minovex.learnings.measure.BannerVisibilityTracker;

import java.util.HashMap;
import java.util.Map;

public class AdViewController {

    private FrameLayout mRootView;
    private BannerVisibilityTracker mVisibilityTracker;
    private AdListener mAdListener;
    /**
     * One repository per controller, created with it and reused by every loadAd call.
     */
    private final AdRepository mAdRepository = new AdRepository();
    /**
     * Both constants hold the smallest int and are passed to every tracker as its minimum visible
     * dips and milliseconds.
     */
    private static final int mImpressionMinVisibleDips = Integer.MIN_VALUE;
    private static final int mImpressionMinVisibleMs = Integer.MIN_VALUE;
    /**
     * This map is static, shared by every controller, and filled once at class load. Only creative
     * type SINGLE_PIC has a factory, and any other type fails with "invalid creative type".
     */
    private static final Map<Integer, BaseRenderFactory> mRenderFactoryMap = new HashMap<>();
    private Context mContext;
    private LearningsData mLearningsData;
    private String mAdUnitId;
    /**
     * BANNER stays in use unless setAdSize is called before the repository answers, because the
     * size is read only when rendering starts.
     */
    private AdSize mAdSize = AdSize.BANNER;

    static {
        initFactory();
    }
    public AdViewController(Context context, FrameLayout rootView) {
        mContext = context;
        mRootView = rootView;
    }

    private static void initFactory() {
        mRenderFactoryMap.put(CreativeType.SINGLE_PIC, new ImageRenderFactory());
    }

    public void setIADListener(AdListener listener) {
        mAdListener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize size) {
        this.mAdSize = size;
    }

    public void loadAd() {
        // The ad unit id is read now. The listener, size and root view are read later, when the
        // repository answers.
        mAdRepository.requestLearningAd(mAdUnitId, new AdRepository.IAdLoadListener() {
            @Override
            public void onSuccess(final LearningsData learningsData) {
                // A null result reports the same code 1 error as an unknown type.
                if (learningsData == null) {
                    if(mAdListener != null) {
                        mAdListener.onAdFailedToLoad(new AdError(1, "invalid creative type"));
                    }
                    return;
                }
                // Stored before the factory check, so getPrice returns this ad's bid even when the
                // ad cannot be rendered.
                mLearningsData = learningsData;
                BaseRenderFactory factory = mRenderFactoryMap.get(learningsData.getCtype());
                if (factory == null) {
                    if(mAdListener != null) {
                        mAdListener.onAdFailedToLoad(new AdError(1, "invalid creative type"));
                    }
                    return;
                }
                // Bundles the root view, this load's data and the size current at this moment for
                // the factory.
                RenderSpec spec = new RenderSpec(mRootView, learningsData, mAdSize);
                factory.renderView(spec, new ViewControllerListener() {
                    @Override
                    public void onAdLoadSuccess(View view) {
                        if(mAdListener != null) {
                            mAdListener.onAdLoaded();
                        }

                        // Created only after a successful render, replacing the previous load's
                        // tracker. The listener is notified of the load before tracking starts.
                        if (mVisibilityTracker != null) {
                            mVisibilityTracker.destroy();
                        }
                        mVisibilityTracker = new BannerVisibilityTracker(
                                mContext, mRootView, view,
                                mImpressionMinVisibleDips,
                                mImpressionMinVisibleMs);

                        mVisibilityTracker.setBannerVisibilityTrackerListener(
                                new BannerVisibilityTracker.BannerVisibilityTrackerListener() {
                                    @Override
                                    public void onVisibilityChanged() {
                                        // Uses learningsData captured from this load rather than
                                        // mLearningsData, so a later load or destroy does not
                                        // change which ad the report names.
                                        TrackerUtils.reportShow(mContext, learningsData);

                                        if(mAdListener != null) {
                                            mAdListener.onAdShow();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onAdLoadError(AdError e) {
                        if(mAdListener != null) {
                            mAdListener.onAdFailedToLoad(e);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        // Like the show report, this uses this load's data. The click is reported
                        // before the listener hears of it.
                        TrackerUtils.reportClick(mContext, learningsData);

                        if(mAdListener != null) {
                            mAdListener.onAdClick();
                        }
                    }
                });
            }

            @Override
            public void onError(AdError e) {
                if(mAdListener != null) {
                    mAdListener.onAdFailedToLoad(e);
                }
            }
        });
    }

    public double getPrice() {
        if (mLearningsData != null) {
            return mLearningsData.getBids();
        }
        // Zero when no ad has been delivered, or after destroy.
        return 0d;
    }

    public void destroy() {
        // Only tracking and stored data are released. The root view and its rendered child stay in
        // place.
        if (mVisibilityTracker != null) {
            mVisibilityTracker.destroy();
        }
        mLearningsData = null;
    }
}
