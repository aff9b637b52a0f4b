package com.minovex.learnings.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.minovex.learnings.utils.LogUtil;

public class AppStarter {
    private static final String TAG = "AD.Learnings.AppStarter";
    private static final String MARKET_PREFIX = "market://";
    private static final String WEB_STORE_PREFIX = "https://play.google.com/store/apps/";

    /**
     * Opens the link in a new task. A market link that no store app handles opens as the web
     * store's page instead. Failures are logged, never thrown.
     */
    public static void startAppMarketWithUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (url.startsWith(MARKET_PREFIX) && intent.resolveActivity(context.getPackageManager()) == null) {
                intent.setData(Uri.parse(url.replace(MARKET_PREFIX, WEB_STORE_PREFIX)));
            }
            context.startActivity(intent);
        } catch (Throwable e) {
            LogUtil.i(TAG, "startAppMarketWithUrl failed : " + e);
        }
    }
}
