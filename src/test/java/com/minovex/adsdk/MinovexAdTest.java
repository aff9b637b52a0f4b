/*
 * Before each test, starts the game and initialises the ad SDK on a local config file with two
 * interstitial placements, inter and empty. It then registers one recording listener for those two
 * and for a placement the config lacks, unknown. Each callback becomes a string in mEvents, so the
 * tests can assert on event text and order. The tests cover load and show errors, the lifetime of
 * a loaded ad under the main looper's fake clock, and the load timeout when RxJava scheduling is
 * switched off, which tearDown undoes.
 */
package com.minovex.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalriren.unity.adsdk.AdsdkBridgeSettings;
import com.dalriren.unity.adsdk.AdsdkBridgeTest;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.learnings.TestAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * The load and show rules, on a local config (forceLocalAdConfig) with a unit the server fills
 * and one it doesn't.
 */
@RunWith(RobolectricTestRunner.class)
public class MinovexAdTest {
    /**
     * A CopyOnWriteArrayList lets callbacks add events while TestAdServer.await polls the list
     * from the test thread.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    private final IADListener mListener = new IADListener() {
        @Override
        public void onADLoaded(String placementId) {
            mEvents.add("loaded " + placementId);
        }

        @Override
        public void onADGroupLoaded(String placementId) {
            mEvents.add("group " + placementId);
        }

        @Override
        public void onError(String placementId, AdError error) {
            mEvents.add("error " + placementId + " " + error);
        }

        @Override
        public void onADTimeOut(String placementId) {
            mEvents.add("timeout " + placementId);
        }
    };

    @Before
    public void setUp() throws Exception {
        AdsdkBridgeTest.startGame();
        File local = File.createTempFile("adconfig", ".json");
        // The JSON maps placement inter to unit learnings_interstitial, which the server fills,
        // and placement empty to learnings_none, which it doesn't.
        Files.write(local.toPath(), ("{\"appkey\":\"rules\",\"platforms\":[{\"platform\":\"learnings\",\"appId\":\"rules_app\"}],"
                + "\"placements\":[{\"placementId\":\"inter\",\"adType\":\"interstitial\",\"units\":[{\"platform\":\"learnings\",\"adUnitId\":\"learnings_interstitial\"}]},"
                + "{\"placementId\":\"empty\",\"adType\":\"interstitial\",\"units\":[{\"platform\":\"learnings\",\"adUnitId\":\"learnings_none\"}]}]}").getBytes());
        AdsdkBridgeSettings.setLocalConfigPath(local.getPath());
        // Forcing the local config makes the placements written above the ones the SDK uses.
        AdsdkBridgeSettings.setForceLocalAdConfig(true);
        // Blocks until the init-success message arrives, so loads start only after the SDK is
        // ready.
        AdsdkBridgeTest.initAndAwait("AdsdkManager.OnInitSuccess()");
        MinovexAd.setADListener("inter", mListener);
        MinovexAd.setADListener("empty", mListener);
        MinovexAd.setADListener("unknown", mListener);
    }

    @After
    public void tearDown() {
        // Removes the schedule handler installed by loadThatDoesNotFinishTimesOut; RxJavaPlugins
        // is static, so the handler would otherwise stay in place for later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void placementsWithoutAValidAd() throws Exception {
        // unknown is not in the config and inter has not been loaded, so both fail at once. empty
        // is a known placement whose unit the server has no ad for, so its error comes later, from
        // the network.
        MinovexAd.load("unknown");
        MinovexAd.show("inter", "home");
        assertFalse(MinovexAd.isValid("unknown", false, "home"));
        MinovexAd.load("empty");
        // Three errors are expected: code 3 for each load failure and code 4 for the show failure.
        TestAdServer.await(() -> mEvents.size() == 3);
        assertEquals("error unknown AdError{code=3, message=ad load fail, extra=unknown placement unknown}", mEvents.get(0));
        assertEquals("error inter AdError{code=4, message=ad show fail, extra=no valid ad for inter}", mEvents.get(1));
        assertTrue(mEvents.get(2), mEvents.get(2).startsWith("error empty AdError{code=3"));
        assertFalse(MinovexAd.isValid("empty", false, "home"));
    }

    @Test
    public void loadedAdExpires() throws Exception {
        MinovexAd.load("inter");
        TestAdServer.await(() -> mEvents.contains("group inter"));
        assertEquals("loaded inter", mEvents.get(0));
        assertTrue(MinovexAd.isValid("inter", false, "home"));
        // The ad is valid right after loading and invalid after 61 minutes of fake time on the
        // main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        assertFalse(MinovexAd.isValid("inter", false, "home"));
    }

    @Test
    public void loadThatDoesNotFinishTimesOut() throws Exception {
        // No background work runs, so the request never answers.
        RxJavaPlugins.setScheduleHandler(run -> () -> { });
        // With scheduled work dropped, only the timeout on the main looper can end this load.
        MinovexAd.load("inter");
        // 29 s of fake time fire nothing, and 2 s more (31 s in all) fire the timeout, so the
        // timeout lies between 29 and 31 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(mEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[timeout inter]", mEvents.toString());
    }
}
