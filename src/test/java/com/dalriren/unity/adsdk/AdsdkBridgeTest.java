/*
 * End-to-end Robolectric tests of the Unity bridge to the ad SDK. Each test starts the launcher
 * activity, drives AdsdkBridge as the game's scripts would, and checks the strings recorded in
 * UnityPlayer.sentMessages in the form Object.Method(args). startGame points the config URL at
 * TestAdServer and sets the bridge settings, which must come before init. initAndAwait and
 * loadAndAwait block until the init or load callbacks have been recorded. Each test inits before
 * it loads, and loads before it shows.
 */
package com.dalriren.unity.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.SharedPreferencesUtils;
import com.minovex.learnings.TestAdServer;
import com.minovex.learnings.banner.AdView;
import com.minovex.learnings.interstitial.InterstitialActivity;
import com.minovex.solitairelib.ClassicDelegateActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsdkBridgeTest {
    static final String INIT = "AdsdkManager";
    static final String ADS = "AdListener";

    private Activity mActivity;

    /**
     * The start: the stand-in server, the launcher activity, and the settings as the game's
     * scripts set them before init; nothing kept from an earlier test.
     */
    public static Activity startGame() throws Exception {
        TestAdServer.startAndInitSdk();
        // Set after the server starts, since its URL carries the port; AdApi reads this property
        // on each request.
        System.setProperty("adsdk.baseUrl", TestAdServer.url("/"));
        MinovexAd.reset();
        SharedPreferencesUtils.getPreferences(RuntimeEnvironment.getApplication(), "minovex_adconfig").edit().clear().commit();
        // The waits below match on whether a message is present, so a message left from an earlier
        // test would satisfy them too early.
        UnityPlayer.sentMessages.clear();
        AdsdkBridgeSettings.setInitListenerCallback(INIT);
        AdsdkBridgeSettings.setPackageName("com.minovex.solitairelib");
        AdsdkBridgeSettings.setProductionId("solitaire");
        AdsdkBridgeSettings.setUseV3(true);
        AdsdkBridgeSettings.setLoadStrategy(4);
        AdsdkBridgeSettings.setLocalConfigPath("");
        AdsdkBridgeSettings.setForceLocalAdConfig(false);
        // setup() runs onCreate through onResume, so the launcher's own start-up work is done
        // before the test body.
        return Robolectric.buildActivity(ClassicDelegateActivity.class).setup().get();
    }

    public static void initAndAwait(String reply) throws Exception {
        AdsdkBridge.init();
        // Waits for any OnInit reply, success or error, then asserts the exact one; on failure the
        // message lists everything recorded.
        TestAdServer.await(() -> UnityPlayer.sentMessages.stream().anyMatch(m -> m.startsWith(INIT + ".OnInit")));
        assertTrue(UnityPlayer.sentMessages.toString(), UnityPlayer.sentMessages.contains(reply));
    }

    static void loadAndAwait(String placementId) throws Exception {
        AdsdkBridge.setADListener(placementId, ADS);
        AdsdkBridge.load(placementId);
        // OnADGroupLoaded marks the end of the load, and by then OnADLoaded must already be
        // recorded.
        TestAdServer.await(() -> UnityPlayer.sentMessages.contains(ADS + ".OnADGroupLoaded(" + placementId + ")"));
        assertTrue(UnityPlayer.sentMessages.contains(ADS + ".OnADLoaded(" + placementId + ")"));
    }

    @Before
    public void setUp() throws Exception {
        mActivity = startGame();
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        initAndAwait(INIT + ".OnInitSuccess()");
        assertEquals("solitaire_default", AdsdkBridge.getConfigName());
        assertEquals("3", AdsdkBridge.getConfigVersion());
        assertTrue(UnityPlayer.sentMessages.stream().anyMatch(m -> m.startsWith(INIT + ".OnEvent({") && m.contains("\"key\":\"sdk_init\"")));

        // The last argument is echoed as Game.IsValid(result n), which ties each answer to its
        // call: 6 before load, 7 after load and 8 after close.
        AdsdkBridge.isValid("interstitial_main", false, "home", "Game", 6);
        loadAndAwait("interstitial_main");
        AdsdkBridge.isValid("interstitial_main", false, "home", "Game", 7);
        // Unlike isValid, IsValidSync returns its answer directly.
        assertTrue(AdsdkBridge.IsValidSync("interstitial_main", false, "home"));

        AdsdkBridge.show("interstitial_main", "home");
        // Robolectric records the start instead of starting the activity, so the test builds
        // InterstitialActivity from that intent.
        Intent intent = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        TestAdServer.await(() -> UnityPlayer.sentMessages.contains(ADS + ".OnADShow(interstitial_main)"));
        ViewGroup root = ad.findViewById(com.minovex.learnings.R.id.root_view);
        // The root view's first child is the rendered ad; clicking it should produce OnADClick.
        root.getChildAt(0).performClick();
        // The close button, after the ad's root view.
        ((ViewGroup) ad.findViewById(com.minovex.learnings.R.id.interstitial_frame)).getChildAt(1).performClick();
        // Once closed, the shown ad no longer counts as valid, as the later "false 8" check
        // expects.
        AdsdkBridge.isValid("interstitial_main", false, "home", "Game", 8);

        assertTrue(UnityPlayer.sentMessages.contains(ADS + ".OnADClick(interstitial_main)"));
        assertTrue(UnityPlayer.sentMessages.contains(ADS + ".OnADClose(interstitial_main)"));
        assertTrue(UnityPlayer.sentMessages.contains("Game.IsValid(false 6)"));
        assertTrue(UnityPlayer.sentMessages.contains("Game.IsValid(true 7)"));
        assertTrue(UnityPlayer.sentMessages.contains("Game.IsValid(false 8)"));
    }

    @Test
    public void bannerShowsInItsContainerAndHides() throws Exception {
        initAndAwait(INIT + ".OnInitSuccess()");
        AdsdkBridge.setBannerSize("banner_main", 60);
        // Size 60 must give the dp_60 dimension to within one pixel; a placement with no size set
        // gives 0.
        assertEquals(mActivity.getResources().getDimension(com.dalriren.unity.adsdk.R.dimen.dp_60),
                AdsdkBridge.getBannerHeightPixel("banner_main"), 1);
        assertEquals(0, AdsdkBridge.getBannerHeightPixel("other"), 0);
        loadAndAwait("banner_main");

        // Robolectric's window manager never reports the window as visible, as a device's does.
        ReflectionHelpers.callInstanceMethod(mActivity.getWindow().getDecorView().getParent(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AdsdkBridge.showBanner("banner_main", 1, 10, "home", false);
        // Idling for a second lets the visibility checks posted on the main looper run until the
        // banner counts as shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(UnityPlayer.sentMessages.contains(ADS + ".OnADShow(banner_main)"));
        // The banner's container is taken to be the last child added to the content view.
        ViewGroup container = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content))
                .getChildAt(((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        // The arguments 1 and 10 passed to showBanner are expected to give top-centre gravity and
        // a top margin of 10.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(10, params.topMargin);
        assertTrue(container.getChildAt(0) instanceof AdView);
        // A banner that is on screen does not count as valid.
        assertFalse(AdsdkBridge.IsValidSync("banner_main", false, "home"));

        AdsdkBridge.hideBanner("banner_main");
        assertEquals(View.INVISIBLE, container.getVisibility());
        // After hiding, the banner's AdView reports a price of 0.
        assertEquals(0, ((AdView) container.getChildAt(0)).getPrice(), 0);
    }

    /**
     * Under strategy 4 a config that can't be had fails init; a local config starts the SDK at once
     * under another strategy, and the server's config then counts as a change.
     */
    @Test
    public void configThatCannotBeHadAndLocalConfig() throws Exception {
        // The config request to this address is expected to fail, so AdApi hands back null.
        System.setProperty("adsdk.baseUrl", "http://127.0.0.1:1/");
        initAndAwait(INIT + ".OnInitError(AdError{code=3, message=ad load fail, extra=no ad config for appkey null})");
        assertEquals("", AdsdkBridge.getConfigName());

        File local = File.createTempFile("adconfig", ".json");
        // A minimal config, with no platforms or placements; its name is what getConfigName
        // reports.
        Files.write(local.toPath(), "{\"appkey\":\"local_key\",\"name\":\"local\",\"version\":\"1\",\"platforms\":[],\"placements\":[]}".getBytes());
        AdsdkBridgeSettings.setLocalConfigPath(local.getPath());
        AdsdkBridgeSettings.setLoadStrategy(0);
        // Clearing drops the earlier OnInitError, which would otherwise end the next wait at once.
        UnityPlayer.sentMessages.clear();
        initAndAwait(INIT + ".OnInitSuccess()");
        assertEquals("local", AdsdkBridge.getConfigName());

        System.setProperty("adsdk.baseUrl", TestAdServer.url("/"));
        UnityPlayer.sentMessages.clear();
        AdsdkBridge.init();
        // Waits until the server's config name replaces the local one.
        TestAdServer.await(() -> AdsdkBridge.getConfigName().equals("solitaire_default"));
    }
}
