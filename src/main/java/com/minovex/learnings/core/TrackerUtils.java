/*
 * Sends impression and click tracking requests for an ad. reportShow and reportClick take the URL
 * list from LearningsData, read the WebView user agent on the calling thread, then hand the list
 * to ExecutorUtils so the URLs are requested one after another on that executor.
 * reportTrackUrlWithUA sends a GET carrying that user agent through doOkHttpGet, follows a 302 by
 * recursing on its Location header, and counts success only at a final 200. Every failure is
 * swallowed and yields false.
 */
package com.minovex.learnings.core;

import android.content.Context;

import com.minovex.learnings.action.WebViewCache;
import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.utils.ExecutorUtils;
import com.minovex.learnings.utils.LogUtil;
import com.minovex.learnings.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TrackerUtils {

    private static final String TAG = "AD.Learning.Track";

    /**
     * In seconds; used for the connect, read and write timeouts alike.
     */
    private static final long TIME_OUT = 30L;

    public static void reportShow(Context context, LearningsData data) {

        if (data == null) {
            return;
        }

        final List<String> urls = data.getImpTrackUrls();
        if (urls == null || urls.isEmpty()) {
            return;
        }

        // Read before the handoff; the background task uses only this captured string.
        final String userAgent = WebViewCache.getWebViewUA(context);
        ExecutorUtils.runExecutorService(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    // The result is ignored and exceptions are caught inside, so one failing URL
                    // does not stop the rest.
                    reportTrackUrlWithUA(url, userAgent);
                }
            }
        });
    }

    public static void reportClick(Context context, LearningsData data) {

        if (data == null) {
            return;
        }

        final List<String> urls = data.getClickTrackUrls();
        if (urls == null || urls.isEmpty()) {
            return;
        }

        final String userAgent = WebViewCache.getWebViewUA(context);
        ExecutorUtils.runExecutorService(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    reportTrackUrlWithUA(url, userAgent);
                }
            }
        });
    }

    /**
     * Returns true only when the chain ends in 200. Example: A answers 302 with Location B, B
     * answers 200, so the result is true. A URL that fails Utils.isHttpUrl, a 302 without
     * Location, any other status, or any exception gives false.
     */
    public static boolean reportTrackUrlWithUA(String url, String userAgent) {
        boolean isSuccess = false;
        try {
            if (!Utils.isHttpUrl(url)) {
                return isSuccess;
            }
            if (Utils.isGPDetailUrl(url)) {
                url = url.replace("market://", "https://play.google.com/store/apps/");
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", userAgent);
            // With params null, doOkHttpGet only adds a trailing "?" when the URL has none.
            Response response = doOkHttpGet(url, headers, null);
            // The body is not read: closing frees the connection, and code and headers stay.
            response.close();
            if (response.code() == 302) {
                String locationUrl = response.headers().get("Location");
                if (locationUrl == null) {
                    return isSuccess;
                }
                isSuccess = reportTrackUrlWithUA(locationUrl, userAgent);
            } else if (response.code() == 200) {
                isSuccess = true;
            }
        } catch (Exception ignored) {
        }
        return isSuccess;
    }

    private static Response doOkHttpGet(String url, Map<String, String> headers, Map<String, String> params) throws IOException {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        StringBuilder urlBuilder = new StringBuilder(url);
        if (!url.contains("?")) {
            urlBuilder.append("?");
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // An "=" anywhere in the URL so far means a pair already exists, so "&" separates the
            // next one. Example: "x?a=1" plus {b: 2} gives "x?a=1&b=2".
            if (urlBuilder.toString().contains("=")) {
                urlBuilder.append("&");
            }
            urlBuilder.append(entry.getKey()).append("=")
                    .append(urlEncode(entry.getValue()));
        }
        URL urlBody = new URL(urlBuilder.toString());

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBody);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        // A new client is built for each request, with retry on connection failure and 30-second
        // timeouts.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.
                retryOnConnectionFailure(true).
                connectTimeout(TIME_OUT, TimeUnit.SECONDS).
                readTimeout(TIME_OUT, TimeUnit.SECONDS).
                writeTimeout(TIME_OUT, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        try {
            Response response = client.newCall(requestBuilder.build()).execute();
            LogUtil.i(TAG, "doOkHttpGet  status :" + response.code() + "   url :" + url);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Form encoding as UTF-8, so a space becomes "+" and "&" becomes "%26".
     */
    private static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
