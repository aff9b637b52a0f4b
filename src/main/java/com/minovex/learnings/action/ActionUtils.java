/*
 * Turns an ad click into an app-market launch. performClick sends a link that Utils.isGPDetailUrl
 * accepts straight to AppStarter. Any other link is loaded in the shared WebView through
 * resolveAdClick. resolveAdClick installs a WebViewClient that watches each navigation and reports
 * through OnResultCallback: a detail URL or a non-network scheme gives success with that URL, and
 * a load error or a null WebView gives failure. The WebView comes from WebViewCache, so each call
 * replaces the client set by the previous call.
 */
package com.minovex.learnings.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.utils.LogUtil;
import com.minovex.learnings.utils.Utils;

/**
 * 各类响应事件工具类
 */

public class ActionUtils {
    private static final String TAG = "AD.Learnings.Action";

    /**
     * 跳转GP或者webview进行响应
     */
    public static void performClick(final Context context, LearningsData data) {
        String clickLink = data.getClickLink();
        // An empty or null link ends the click with no action and no callback.
        if (TextUtils.isEmpty(clickLink)) {
            return;
        }

        if (Utils.isGPDetailUrl(clickLink)) {
            AppStarter.startAppMarketWithUrl(context, clickLink);
        } else {
            // On success the resolved URL goes to AppStarter, whether it is a detail URL or a
            // non-network scheme. Failures are dropped without notice.
            WebView sigleWebView = WebViewCache.getInstance().getSigleWebView(context);
            resolveAdClick(sigleWebView, clickLink, new OnResultCallback() {
                @Override
                public void onResultClick(boolean success, String result) {
                    if (success) {
                        AppStarter.startAppMarketWithUrl(context, result);
                    }
                }
            });
        }
    }

    /**
     * 解析url类型并进行响应
     */
    public static void resolveAdClick(WebView webView, String url, OnResultCallback callback) {
        // Without a WebView nothing can be followed, so the callback gets failure with the url
        // unchanged.
        if (webView == null) {
            if (callback != null) {
                callback.onResultClick(false, url);
            }
            return;
        }

        // A url that is already a detail link reports success at once, before the client is
        // installed and the page is loaded.
        if (Utils.isGPDetailUrl(url) && callback != null) {
            callback.onResultClick(true, url);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtil.i(TAG, "onPageStarted url : " + url);

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.i(TAG, "onPageFinished url : " + url);

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.i(TAG, "shouldOverrideUrlLoading url : " + url);

                if (url == null) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Example: a redirect chain that ends at a detail URL is caught here. Returning
                // true keeps the WebView from loading it, and the callback gets that final URL.
                if (Utils.isGPDetailUrl(url)) {
                    if (callback != null)
                        callback.onResultClick(true, url);
                    return true;
                }

                // URLUtil.isNetworkUrl accepts only http and https, so any other scheme is
                // reported as success without loading. With a null callback it falls through to
                // the default handling.
                if (!URLUtil.isNetworkUrl(url)) {
                    if (callback != null) {
                        callback.onResultClick(true, url);
                        return true;
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (callback != null) {
                    callback.onResultClick(false, failingUrl);
                }
            }

            // On API 23 and later this overload receives errors for any failed request, including
            // subresources, and reports failure with that request's URL.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (callback != null) {
                    callback.onResultClick(false, request.getUrl().toString());
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                //not crash if webview render process is Gone: the dead WebView is dropped and the
                //next click gets a new one.
                WebViewCache.getInstance().destroySigleWebView(view);
                // Returning true tells the framework the loss was handled, so the app process is
                // not killed with it.
                return true;
            }
        });

        //load url
        webView.loadUrl(url);
    }

    public interface OnResultCallback {
        public void onResultClick(boolean success, String result);
    }
}
