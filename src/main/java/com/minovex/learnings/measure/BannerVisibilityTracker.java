/*
 * Runs a poll on the main looper that turns pre-draw events into delayed checks. The constructor
 * and each pre-draw only schedule, and at most one check is pending at a time. Each check measures
 * the view: a hidden result resets the visible-since time and stops polling until the next
 * pre-draw. A visible result keeps polling until the time is reached, then destroy runs and the
 * listener is called.
 */
package com.minovex.learnings.measure;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells its listener once, the first time the tracked view has been on screen (shown, in a
 * visible window, with a non-empty visible rect of at least minVisibleDips square dips) for at
 * least minVisibleMs. The views may not be attached yet: every pre-draw of the root's tree
 * schedules a check.
 */
public class BannerVisibilityTracker {
    /**
     * The gap between checks and so the timing grain: with minVisibleMs 1000 the report comes on
     * the first check at least 1000 ms after the first visible one.
     */
    private static final long CHECK_DELAY_MS = 100;

    private final View mRootView;
    private final View mTrackedView;
    private final int mMinVisibleDips;
    private final int mMinVisibleMs;
    private final float mDensity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Rect mVisibleRect = new Rect();
    private BannerVisibilityTrackerListener mListener;
    /**
     * Negative means the view is not in a visible stretch right now.
     */
    private long mFirstVisibleMs = -1;
    /**
     * Keeps at most one check posted, so a burst of pre-draws adds no extra runnables.
     */
    private boolean mIsCheckScheduled;
    /**
     * Once true, no check is scheduled or run, so the listener fires at most once.
     */
    private boolean mIsDone;

    private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            scheduleVisibilityCheck();
            // Returning true lets the draw go on; the listener only watches.
            return true;
        }
    };

    private final Runnable mVisibilityCheck = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so that the reschedule below or a later pre-draw can post again.
            mIsCheckScheduled = false;
            if (mIsDone) {
                return;
            }
            if (!isVisible()) {
                // A hidden check restarts the wait, so the visible time must be unbroken; nothing
                // is rescheduled until the next pre-draw.
                mFirstVisibleMs = -1;
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (mFirstVisibleMs < 0) {
                mFirstVisibleMs = now;
            }
            if (now - mFirstVisibleMs >= mMinVisibleMs) {
                // Taken before destroy, which nulls mListener, so the callback still runs after
                // tracking has stopped.
                BannerVisibilityTrackerListener listener = mListener;
                destroy();
                if (listener != null) {
                    listener.onVisibilityChanged();
                }
            } else {
                // Keeps polling while visible even when no further pre-draw happens.
                scheduleVisibilityCheck();
            }
        }
    };

    public BannerVisibilityTracker(Context context, View rootView, View trackedView,
                                   int minVisibleDips, int minVisibleMs) {
        mRootView = rootView;
        mTrackedView = trackedView;
        mMinVisibleDips = minVisibleDips;
        mMinVisibleMs = minVisibleMs;
        mDensity = context.getResources().getDisplayMetrics().density;
        // Pre-draws anywhere in the root's tree (scrolls, layout changes) wake the check.
        mRootView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
        // A first check, so a view already on screen is measured without waiting for a draw.
        scheduleVisibilityCheck();
    }

    public void setBannerVisibilityTrackerListener(BannerVisibilityTrackerListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mIsDone = true;
        mHandler.removeCallbacks(mVisibilityCheck);
        // An observer taken before the view was attached dies when it is merged into the window's.
        ViewTreeObserver observer = mRootView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(mPreDrawListener);
        }
        mListener = null;
    }

    private void scheduleVisibilityCheck() {
        if (!mIsCheckScheduled && !mIsDone) {
            mIsCheckScheduled = true;
            mHandler.postDelayed(mVisibilityCheck, CHECK_DELAY_MS);
        }
    }

    private boolean isVisible() {
        if (!mTrackedView.isShown() || mTrackedView.getWindowVisibility() != View.VISIBLE
                || !mTrackedView.getGlobalVisibleRect(mVisibleRect) || mVisibleRect.isEmpty()) {
            return false;
        }
        // The division is in float, since mDensity is a float: a 320×50 px rect at density 2 gives
        // 160 × 25 = 4000 square dips, which passes when minVisibleDips is at most 4000.
        float visibleDips = mVisibleRect.width() / mDensity * (mVisibleRect.height() / mDensity);
        return visibleDips >= mMinVisibleDips;
    }

    public interface BannerVisibilityTrackerListener {
        void onVisibilityChanged();
    }
}
