/*
 * Forwards an analytics event name and bundle to GameAnalytics, catching any Throwable so a
 * reporting failure never reaches the caller.
 */
package com.minovex.solitairelib.util;

import android.os.Bundle;

import com.drarania.unity.analytics.GameAnalytics;

public class AnalyzeUtil {

    public static void sendEvent(String name, Bundle bundle) {
        try {
            GameAnalytics.sendEvent(name, bundle, 8);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
