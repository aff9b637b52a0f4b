/*
 * Checks ActionUtils.performClick and WebViewCache with ads built by adClickingTo, which wraps a
 * click link in the smallest JSON that LearningsData accepts. The tests cover where a market link
 * opens with and without an app that handles it, and that a cached WebView whose renderer died is
 * replaced on the next click. They also check that getWebViewUA returns a stored user agent when
 * one is kept, or else takes the WebView's and stores it.
 */
package com.minovex.learnings.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.minovex.adsdk.common.SharedPreferencesUtils;
import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.core.data.ObjectStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionUtilsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static LearningsData adClickingTo(String link) throws Exception {
        // click_link, both track lists and creative are required keys of LearningsData, so empty
        // lists and an empty creative are supplied.
        return new LearningsData(new JSONObject("{\"click_link\":\"" + link + "\",\"imp_track_urls\":[],"
                + "\"click_track_urls\":[],\"creative\":{}}"));
    }

    @Test
    public void storeLinkOpensTheStoreAppOrElseTheWebStore() throws Exception {
        String market = "market://details?id=com.example.promoted";
        // No activity resolves the market URI yet, so the click falls back to the web store's
        // https page for the same id.
        ActionUtils.performClick(mApp, adClickingTo(market));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.promoted",
                shadowOf(mApp).getNextStartedActivity().getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        // Registering a resolver for this exact market intent makes a store app available, so the
        // second click opens the market link itself.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        ActionUtils.performClick(mApp, adClickingTo(market));
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(market, opened.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void aWebViewWhoseRendererDiedIsNotReused() throws Exception {
        ActionUtils.performClick(mApp, adClickingTo("https://example.com/click"));
        WebView dead = WebViewCache.getInstance().getSigleWebView(mApp);
        // Reports a renderer crash through the client the cache installed on that WebView; a null
        // detail is enough for the cache to drop it.
        shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null);
        ActionUtils.performClick(mApp, adClickingTo("https://example.com/click2"));
        WebView next = WebViewCache.getInstance().getSigleWebView(mApp);
        assertNotSame(dead, next);
        // The new WebView, not the dead one, loads the second link.
        assertEquals("https://example.com/click2", shadowOf(next).getLastLoadedUrl());
    }

    @Test
    public void userAgentComesFromTheWebViewAndIsReadBackUnderItsKey() {
        // Clearing both the in-memory value and the stored one makes the lookup take the user
        // agent from a WebView.
        ObjectStore.remove("user-agent");
        SharedPreferencesUtils.setString(mApp, "WebSettings_UA", "");
        String ua = WebViewCache.getWebViewUA(mApp);
        assertEquals(new android.webkit.WebView(mApp).getSettings().getUserAgentString(), ua);
        assertEquals(ua, SharedPreferencesUtils.getString(mApp, "WebSettings_UA", ""));

        // With the in-memory value cleared but a stored value present, the stored value is
        // returned instead of the WebView's.
        ObjectStore.remove("user-agent");
        SharedPreferencesUtils.setString(mApp, "WebSettings_UA", "Stored/1.0");
        assertEquals("Stored/1.0", WebViewCache.getWebViewUA(mApp));
    }
}
