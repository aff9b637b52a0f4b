/*
 * Full-screen interstitial that shows one ad handed over by AdViewController. onCreate takes the
 * ad data and the callback object out of ObjectStore, using the unit id from the intent. It adds a
 * close button and a countdown, then picks a renderer by the ad's creative type and renders into
 * the root view. The renderer's show and click events are reported to TrackerUtils and then
 * forwarded to the callback object. Closing by button or by back key reports a dismiss, and the
 * back key is blocked until the countdown ends.
 */
package com.minovex.learnings.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.minovex.learnings.AdError;
import com.minovex.learnings.LearningsCountDownTimer;
import com.minovex.learnings.R;
import com.minovex.learnings.ViewUtils;
import com.minovex.learnings.core.AdSize;
import com.minovex.learnings.core.TrackerUtils;
import com.minovex.learnings.core.ViewControllerListener;
import com.minovex.learnings.core.data.CreativeType;
import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.core.data.ObjectStore;
import com.minovex.learnings.core.render.BaseRenderFactory;
import com.minovex.learnings.core.render.RenderSpec;
import com.minovex.learnings.interstitial.factories.ScreenRenderFactory;
import com.minovex.learnings.utils.DeviceUtil;
import com.minovex.learnings.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class InterstitialActivity extends Activity {
    private static final String TAG = "ADSDK_InterActivity";
    private FrameLayout mContainer;
    private FrameLayout mRootView;
    private ImageView mCloseView;
    private LearningsData mLearningsData;
    private AdInterstitialInterface mAdInterstitialInterface;
    /**
     * Set true only when the countdown finishes; until then dispatchKeyEvent swallows the back
     * key.
     */
    private boolean mCanUseBackKey = false;
    private LearningsCountDownTimer mCountDownTimer;
    private static final int DEFAULT_COUNTDOWN_SECONDS = 5;
    /**
     * Maps a creative type (getCtype) to its renderer. Only SINGLE_PIC is registered here, and the map
     * is shared by all instances.
     */
    private static final Map<Integer, BaseRenderFactory> mRenderFactoryMap = new HashMap<>();

    static {
        initFactory();
    }

    private static void initFactory() {
        mRenderFactoryMap.put(CreativeType.SINGLE_PIC, new ScreenRenderFactory());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interstitial);
        String unitId = getAdUnitId();
        // Both keys are built the same way as in AdViewController.show, so the unit id extra must
        // match the one used there.
        mLearningsData = (LearningsData) ObjectStore.remove(unitId + "_inter_data");
        mAdInterstitialInterface = (AdInterstitialInterface) ObjectStore.remove(unitId + "_inter_interface");
        // Without data nothing can be rendered, for example when show was called before a load
        // succeeded.
        if (mLearningsData == null) {
            LogUtil.i(TAG, "Show InterstitialActivity errror not have data ");
            finish();
            return;
        }
        mContainer = findViewById(R.id.interstitial_frame);
        mRootView = findViewById(R.id.root_view);
        // Both add views to mContainer, so they must run after the findViewById calls.
        initCloseView();
        initCountDown();
        // A creative type with no registered factory, which is anything but SINGLE_PIC, closes the
        // activity at once without a dismiss callback.
        BaseRenderFactory renderFactory = mRenderFactoryMap.get(mLearningsData.getCtype());
        if (renderFactory == null) {
            finish();
            return;
        }
        RenderSpec spec = new RenderSpec(mRootView, mLearningsData, AdSize.SCREEN);

        renderFactory.renderView(spec, new ViewControllerListener() {
            @Override
            public void onAdLoadSuccess(View view) {
                LogUtil.i(TAG, "onAdLoadSuccess ");
                TrackerUtils.reportShow(InterstitialActivity.this, mLearningsData);
                if (mAdInterstitialInterface != null) {
                    mAdInterstitialInterface.onAdInterstitialShow();
                }
            }

            // A render failure closes the activity without reporting a dismiss or an error to the
            // callback.
            @Override
            public void onAdLoadError(AdError e) {
                finish();
            }

            @Override
            public void onAdClicked() {
                LogUtil.i(TAG, "onAdClicked ");
                TrackerUtils.reportClick(InterstitialActivity.this, mLearningsData);
                if (mAdInterstitialInterface != null) {
                    mAdInterstitialInterface.onAdInterstitialClicked();
                }
            }
        });
    }

    private String getAdUnitId() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getStringExtra("adunit_id");
        }
        return "";
    }

    private void initCloseView() {
        mCloseView = ViewUtils.addCloseView(this, mContainer,
                36, 36, 10, 10);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss is reported first, then the activity closes.
                if (mAdInterstitialInterface != null) {
                    mAdInterstitialInterface.onAdInterstitialDismiss();
                }
                finish();
            }
        });
    }

    /**
     * Shows the seconds left from the "countdown_seconds" extra at the top left. The back key
     * works once it has run out.
     */
    private void initCountDown() {
        // Falls back to 5 seconds when the extra is missing.
        int seconds = getIntent().getIntExtra("countdown_seconds", DEFAULT_COUNTDOWN_SECONDS);
        final TextView countDownView = new TextView(this);
        int size = DeviceUtil.getPxFromDP(this, 24);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        params.topMargin = DeviceUtil.getPxFromDP(this, 10);
        params.leftMargin = params.topMargin;
        mContainer.addView(countDownView, params);
        // Both arguments are in milliseconds: 5 seconds gives a total of 5000 ms, ticking every
        // 1000 ms.
        mCountDownTimer = new LearningsCountDownTimer(seconds * 1000L, 1000);
        mCountDownTimer.setTextView(countDownView);
        mCountDownTimer.setmITickFinish(new LearningsCountDownTimer.ITickFinish() {
            @Override
            public void onTickFinish() {
                mCanUseBackKey = true;
                countDownView.setVisibility(View.GONE);
            }
        });
        mCountDownTimer.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes both the press and the release, so nothing closes the activity
        // while the countdown runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !mCanUseBackKey) {
            return true;
        }
        // Only the released back key closes the ad.
        if (mAdInterstitialInterface != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            mAdInterstitialInterface.onAdInterstitialDismiss();
        }
        // Passing the event on lets the Activity's default back handling finish the screen.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so it does not tick into a destroyed activity. It is null when onCreate
        // returned early for missing data.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}
