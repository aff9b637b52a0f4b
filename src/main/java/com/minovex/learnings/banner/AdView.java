/*
 * A FrameLayout banner that hands all ad work to an AdViewController, created in every constructor
 * with this view as its root. The setters only store values on the controller. The ad unit id is
 * read when loadAd runs, while the listener and size are read when the ad data arrives.
 */
package com.minovex.learnings.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.minovex.learnings.AdListener;
import com.minovex.learnings.core.Ad;
import com.minovex.learnings.core.AdSize;

public class AdView extends FrameLayout implements Ad{
    private AdViewController mAdViewController;


    /**
     * 设置回调
     */
    public void setAdListener(AdListener listener) {
        mAdViewController.setIADListener(listener);
    }

    public void setAdUnitId(String adUnitId) {
        mAdViewController.setAdUnitId(adUnitId);
    }
    public void setAdSize(AdSize size) {
        mAdViewController.setAdSize(size);
    }


    public AdView(@NonNull Context context) {
        super(context);
        init();
    }

    public AdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor ends here, so the controller exists before any public method can run.
     */
    private void init() {
        mAdViewController = new AdViewController(getContext(), this);
    }

    /**
     * 加载广告
     */
    @Override
    public void loadAd() {
        mAdViewController.loadAd();
    }

    /**
     * 获取当前loading广告的价格
     */
    @Override
    public double getPrice() {
        // Returns the bid of the last delivered ad, or 0 before any ad arrives and after destroy.
        return mAdViewController.getPrice();
    }

    @Override
    public void destroy() {
        // Stops visibility tracking and drops the ad data. Any rendered content stays in this
        // layout.
        mAdViewController.destroy();
    }
}
