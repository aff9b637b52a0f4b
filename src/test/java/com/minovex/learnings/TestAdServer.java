package com.minovex.learnings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * Starts the ad server stand-in once per test sandbox, points the SDK at it and initialises the
 * SDK as its caller does; waits for the network while running the main looper.
 */
public class TestAdServer {
    private static int sPort;

    public static Application startAndInitSdk() throws IOException {
        if (sPort == 0) {
            sPort = AdServer.start(0);
            System.setProperty("learnings.baseUrl", url("/ads/v1/"));
        }
        Learnings.setDebug(true);
        Learnings.setLuid("test_luid");
        Learnings.setGaid("test_gaid");
        Learnings.initializeSdk(RuntimeEnvironment.getApplication(), "test_app");
        return RuntimeEnvironment.getApplication();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + sPort + path;
    }

    /** Runs the main looper (without moving its clock) until the condition holds, for 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Keeps every callback as a word: loaded, failed:code:msg, show, click, closed. */
    public static class RecordingListener implements AdListener {
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdFailedToLoad(AdError error) {
            events.add("failed:" + error.getErrorCode() + ":" + error.getErrorMsg());
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onAdClick() {
            events.add("click");
        }

        @Override
        public void onAdShow() {
            events.add("show");
        }
    }
}
