/*
 * Loads banner ads from the local ad server through AdView, with a RecordingListener turning
 * callbacks into words. The first test follows one banner from load to destroy: a single ImageView
 * child sized to AdSize.BANNER, and no show until the view is in a visible window. After that come
 * exactly one show and one impression hit even after a redraw, and a click that opens the web
 * store page and hits the click tracker. destroy then drops the price to 0. The second test loads
 * a unit with an unrecognised creative type and expects a failure and no child view.
 */
package com.minovex.learnings.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minovex.learnings.TestAdServer;
import com.minovex.learnings.core.AdSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private Application mApp;
    private final TestAdServer.RecordingListener mListener = new TestAdServer.RecordingListener();

    @Before
    public void setUp() throws Exception {
        // Starts the server on first use and initialises the SDK before each test.
        mApp = TestAdServer.startAndInitSdk();
    }

    private AdView loadBanner(String unitId) throws Exception {
        AdView adView = new AdView(mApp);
        adView.setAdUnitId(unitId);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(mListener);
        adView.loadAd();
        // Waits only for the first callback, loaded or failed; the tests check any later events
        // themselves.
        TestAdServer.await(() -> !mListener.events.isEmpty());
        return adView;
    }

    @Test
    public void bannerLoadsShowsOnceOnScreenAndClicksToTheStore() throws Exception {
        // Server hit counts are compared with the count read before each action, so hits from
        // earlier work don't affect the check.
        int impressions = AdServer.hits("/track/imp/ad_banner_1");
        AdView adView = loadBanner("learnings_banner");
        assertEquals(Collections.singletonList("loaded"), mListener.events);
        assertEquals(0.8, adView.getPrice(), 0);
        assertEquals(1, adView.getChildCount());
        ImageView image = (ImageView) adView.getChildAt(0);
        assertEquals(AdSize.BANNER.getWidthInPixels(mApp), image.getLayoutParams().width);
        assertEquals(AdSize.BANNER.getHeightInPixels(mApp), image.getLayoutParams().height);
        // The image arrives after loading, so the test waits for the drawable before checking the
        // show logic.
        TestAdServer.await(() -> image.getDrawable() != null);

        // Not on screen yet: no impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(mListener.events.contains("show"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric's window manager never reports the window as visible, as a device's does.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView);
        // Only once the view is attached to a window marked visible does a second of fake time
        // produce the show event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("loaded", "show"), mListener.events);
        // The show also reports one hit to the banner's impression URL.
        TestAdServer.await(() -> AdServer.hits("/track/imp/ad_banner_1") == impressions + 1);
        // A redraw followed by another second must not produce a second show.
        adView.invalidate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("loaded", "show"), mListener.events);

        int clicks = AdServer.hits("/track/click/ad_banner_1");
        // Clicking the image opens the click link and reports one hit to the click tracker.
        image.performClick();
        // No store app here: the market link opens as the web store's page.
        Intent store = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.promoted", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(mListener.events.contains("click"));
        TestAdServer.await(() -> AdServer.hits("/track/click/ad_banner_1") == clicks + 1);

        adView.destroy();
        // After destroy the view reports a price of 0.
        assertEquals(0, adView.getPrice(), 0);
    }

    @Test
    public void unknownCreativeTypeFailsToLoad() throws Exception {
        AdView adView = loadBanner("learnings_video");
        // Code 1 with the message for a creative type that is not recognised.
        assertEquals(Collections.singletonList("failed:1:invalid creative type"), mListener.events);
        assertEquals(0, adView.getChildCount());
    }
}
