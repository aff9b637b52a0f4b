/*
 * Keeps one process-wide WebView for resolving ad clicks, along with a cached user-agent string.
 * getSigleWebView creates the WebView on first use, removes three JavaScript interface names from
 * it, and stops any running load before each hand-out. destroySigleWebView clears the cached
 * reference only when it is given that same WebView, so the next request builds a new one.
 * getWebViewUA checks ObjectStore, then shared preferences, and only then reads WebSettings,
 * saving a value it finds in both stores.
 */
package com.minovex.learnings.action;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.minovex.adsdk.common.SharedPreferencesUtils;
import com.minovex.learnings.core.data.ObjectStore;
import com.minovex.learnings.utils.Utils;

import java.lang.reflect.Constructor;

public class WebViewCache {
    private volatile static WebViewCache mInstance;
    /**
     * The WebView is created lazily with the first caller's Context and stays held until
     * destroySigleWebView is called with it.
     */
    private WebView mSigleWebView;

    private WebViewCache() {
    }

    public static synchronized WebViewCache getInstance() {
        if (mInstance == null) {
            synchronized (WebViewCache.class) {
                if (mInstance == null) {
                    mInstance = new WebViewCache();
                }
            }
        }
        return mInstance;
    }

    public WebView getSigleWebView(Context context) {
        if (mSigleWebView == null) {
            mSigleWebView = new WebView(context);
            // removeJavascriptInterface needs API 11. Failures are ignored so that creation still
            // succeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    mSigleWebView.removeJavascriptInterface("searchBoxJavaBridge_");
                    mSigleWebView.removeJavascriptInterface("accessibility");
                    mSigleWebView.removeJavascriptInterface("accessibilityTraversal");
                } catch (Exception e) {
                }
            }

            Utils.disableAccessibility(context);
        }
        // This runs on every call, for a new or a reused WebView, so no earlier load carries over.
        mSigleWebView.stopLoading();

        return mSigleWebView;
    }

    public void destroySigleWebView(WebView webView) {
        // The check compares identity, so another WebView leaves the cache untouched. The given
        // WebView is destroyed either way.
        if (mSigleWebView == webView) {
            mSigleWebView = null;
        }
        webView.destroy();
    }

    public static String getWebViewUA(Context context) {
        if (context == null) return null;
        // An empty value in memory or in the WebSettings_UA preference counts as missing and moves
        // the lookup to the next source.
        String ua = (String) ObjectStore.get("user-agent");
        if (!TextUtils.isEmpty(ua)) {
            return ua;
        }
        ua = SharedPreferencesUtils.getString(context, "WebSettings_UA", "");
        if (!TextUtils.isEmpty(ua)) {
            ObjectStore.add("user-agent", ua);
            return ua;
        }

        try {
            // Reflection reads the user agent without a real WebView. If that throws, a throwaway
            // WebView is created for it and destroyed.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            // The WebSettings is built with a null WebView, since only its user-agent string is
            // read.
            WebSettings settings = constructor.newInstance(context, null);
            ua = settings.getUserAgentString();
            constructor.setAccessible(false);
        } catch (Throwable th) {
            try {
                WebView view = new WebView(context);
                WebSettings settings = view.getSettings();
                ua = settings.getUserAgentString();
                view.destroy();
            } catch (Throwable tt) {
            }
        } finally {
            Utils.disableAccessibility(context);
        }
        // An empty result is returned but not stored, so the next call tries all sources again.
        if (!TextUtils.isEmpty(ua)) {
            SharedPreferencesUtils.setString(context, "WebSettings_UA", ua);
            ObjectStore.add("user-agent", ua);
        }
        return ua;
    }
}
