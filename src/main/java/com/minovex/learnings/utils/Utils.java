package com.minovex.learnings.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.URLUtil;

import com.bumptech.glide.Glide;
import com.minovex.learnings.Learnings;

import java.io.File;
import java.lang.reflect.Method;

public class Utils {
    private static final String TAG = "AD.Learnings.Utils";

    /**
     * True for a store detail link: market://details or the web store's apps/details page.
     */
    public static boolean isGPDetailUrl(String url) {
        return url != null && (url.startsWith("market://details")
                || url.startsWith("https://play.google.com/store/apps/details")
                || url.startsWith("http://play.google.com/store/apps/details"));
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    /**
     * Never null, since it goes into request headers.
     */
    public static String getGaid(Context context) {
        return Learnings.sGaid == null ? "" : Learnings.sGaid;
    }

    public static String getSimCountry(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String country = manager.getSimCountryIso();
            return country == null ? "" : country.toUpperCase();
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAppVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getAppPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /**
     * Android 4.2's WebView crashes when accessibility is on, so it is switched off there.
     */
    public static void disableAccessibility(Context context) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1 || context == null) {
            return;
        }
        try {
            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager.isEnabled()) {
                Method setState = manager.getClass().getDeclaredMethod("setState", int.class);
                setState.setAccessible(true);
                setState.invoke(manager, 0);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Downloads the image into the disk cache that the renderers load from. Blocks, so call it off
     * the main thread. Returns null on any failure.
     */
    public static File downloadImageWithGlide(Context context, String url) {
        try {
            return Glide.with(context).downloadOnly().load(url).submit().get();
        } catch (Throwable e) {
            LogUtil.i(TAG, "downloadImageWithGlide failed : " + e);
            return null;
        }
    }
}
