/*
 * Drives an interstitial ad from load to close under Robolectric, against the ad server that
 * TestAdServer starts in setUp. It checks the listener callbacks, the tracking hits the server
 * counts, and the views of the full-screen activity. loadAndShow holds the shared load-then-show
 * sequence, and each test then works on the InterstitialActivity it returns. The RecordingListener
 * collects callback names in order, so each assertion on mListener.events checks both which
 * callbacks fired and in what sequence.
 */
package com.minovex.learnings.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minovex.learnings.R;
import com.minovex.learnings.TestAdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    private Application mApp;
    /**
     * JUnit builds a new test instance for each test, so each test gets its own listener and an
     * empty event list.
     */
    private final TestAdServer.RecordingListener mListener = new TestAdServer.RecordingListener();

    @Before
    public void setUp() throws Exception {
        // loadAndShow reads the next started activity from this application.
        mApp = TestAdServer.startAndInitSdk();
    }

    /** Loads the interstitial as its caller does, shows it and opens the activity show() asked for. */
    private InterstitialActivity loadAndShow(InterstitialAd ad) throws Exception {
        ad.setAdUnitId("learnings_interstitial");
        ad.setAdListener(mListener);
        // isValid is false before loading here, and it turns false again right after show, so one
        // load allows one show.
        assertFalse(ad.isValid());
        ad.loadAd();
        // Loading completes asynchronously, so the test waits for the first callback before
        // asserting that it is exactly "loaded".
        TestAdServer.await(() -> !mListener.events.isEmpty());
        assertEquals(Arrays.asList("loaded"), mListener.events);
        assertTrue(ad.isValid());
        assertEquals(2.5, ad.getPrice(), 0);
        ad.show();
        assertFalse(ad.isValid());
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // show() only records a start request with Robolectric and nothing is launched, so the
        // activity is built from the captured intent and taken through setup.
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
    }

    @Test
    public void interstitialShowsFullScreenClicksAndCloses() throws Exception {
        // Counts are read first and compared as deltas, since the server's hit counters are not
        // reset before each test.
        int impressions = AdServer.hits("/track/imp/ad_inter_1");
        int clicks = AdServer.hits("/track/click/ad_inter_1");
        InterstitialActivity activity = loadAndShow(new InterstitialAd(mApp));
        assertEquals(Arrays.asList("loaded", "show"), mListener.events);
        // The impression hit reaches the server asynchronously, after the activity is set up.
        TestAdServer.await(() -> AdServer.hits("/track/imp/ad_inter_1") == impressions + 1);

        FrameLayout rootView = activity.findViewById(R.id.root_view);
        ImageView image = (ImageView) rootView.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().height);
        // The creative arrives asynchronously, so the test waits until the image has a drawable
        // before clicking it.
        TestAdServer.await(() -> image.getDrawable() != null);

        // A click reports "click" and starts a view intent for the promoted app's store page.
        image.performClick();
        assertEquals(Arrays.asList("loaded", "show", "click"), mListener.events);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.promoted",
                shadowOf(mApp).getNextStartedActivity().getDataString());
        // The click hit reaches the server asynchronously.
        TestAdServer.await(() -> AdServer.hits("/track/click/ad_inter_1") == clicks + 1);

        // The close view is the frame's child after the ad.
        FrameLayout frame = activity.findViewById(R.id.interstitial_frame);
        frame.getChildAt(1).performClick();
        assertEquals(Arrays.asList("loaded", "show", "click", "closed"), mListener.events);
        // Closing both reports "closed" and finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheBackKeyClosesAndOnlyAfterTheCountdown() throws Exception {
        InterstitialAd ad = new InterstitialAd(mApp);
        // A three-second countdown: the back press at two seconds is ignored, and the one at four
        // seconds closes the ad.
        ad.setCountDown(3);
        InterstitialActivity activity = loadAndShow(ad);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pressBack(activity);
        assertFalse(activity.isFinishing());
        assertFalse(mListener.events.contains("closed"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A non-back key does not close the ad, even once the countdown has ended.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(mListener.events.contains("closed"));
        pressBack(activity);
        assertTrue(activity.isFinishing());
        // The frequency check shows "closed" is reported once, even though the back press is two
        // key events.
        assertEquals(1, Collections.frequency(mListener.events, "closed"));
    }

    /**
     * Sends both halves of a press, down then up, so the test holds whichever of the two the
     * activity acts on.
     */
    private static void pressBack(InterstitialActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
