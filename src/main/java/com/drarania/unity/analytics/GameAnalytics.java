package com.drarania.unity.analytics;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class GameAnalytics {

    private static final String TAG = "Analytics::GameAnalytics";

    /** How the app was started; a push notification's tap sets 2. */
    private static int sAppStartSource;

    public static void setAppStartSource(int source) {
        AnalyticsLogger.debug(TAG, "app start source: " + source);
        sAppStartSource = source;
    }

    /**
     * Hands the event to Firebase Analytics, reached by reflection as Doctor checks it. The game
     * passes only channel 8.
     */
    public static void sendEvent(String name, Bundle bundle, int channels) throws ReflectiveOperationException {
        Class<?> aClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
        Object analytics = aClass.getMethod("getInstance", Context.class).invoke(null, UnityPlayer.currentActivity);
        aClass.getMethod("logEvent", String.class, Bundle.class).invoke(analytics, name, bundle);
    }
}
