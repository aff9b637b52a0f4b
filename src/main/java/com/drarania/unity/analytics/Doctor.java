/*
 * Checks at runtime, through reflection only, whether the Firebase Analytics, Facebook app events
 * and AppsFlyer classes are present and expose the methods listed in each check. Each method loads
 * its class by name, looks up the required public methods by exact parameter types, and returns
 * true only if every lookup succeeds. A caught failure is logged with an advice line naming the
 * dependency, its stack trace is printed, and false is returned. The checks share only the log tag
 * and can be called in any order.
 */
package com.drarania.unity.analytics;

import android.content.Context;
import android.os.Bundle;

public class Doctor {


    private static final String TAG = "Analytics::Doctor";

    /**
     * 检查 Firebase SDK 状态
     *
     * @return true: 正常; false: 异常
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean checkFirebase() {
        AnalyticsLogger.debug(TAG, "check firebase status");

        String className = "com.google.firebase.analytics.FirebaseAnalytics";

        String state = "failed. ";

        try {
            // Class.forName throws ClassNotFoundException when the Firebase dependency is absent,
            // which the first catch turns into advice to add the SDK.
            Class<?> aClass = Class.forName(className);
            // getMethod matches public methods by exact parameter types, so a class whose
            // signatures differ raises NoSuchMethodException, and the lookups stop at the first
            // missing method.
            aClass.getMethod("getInstance", Context.class);
            aClass.getMethod("logEvent", String.class, Bundle.class);
            aClass.getMethod("setUserProperty", String.class, String.class);
            aClass.getMethod("setUserId", String.class);

            AnalyticsLogger.debug(TAG, "ok");
            // Reached only after all four lookups succeed; the returned Method objects are
            // discarded because only their existence matters.
            return true;
        } catch (ClassNotFoundException e) {
            AnalyticsLogger.error(TAG, state + e.getLocalizedMessage());
            AnalyticsLogger.error(TAG, "advice: add dependency: firebase sdk.");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            AnalyticsLogger.error(TAG, state + e.getLocalizedMessage());
            // The class exists but a method is missing, so the advice names a preferred version
            // rather than only the dependency.
            AnalyticsLogger.error(TAG, "advice: add dependency firebase sdk. prefer version: 17.4.3");
            e.printStackTrace();
        }

        // Both caught failures fall through to here after logging.
        return false;
    }

    /**
     * 检查 FaceBook SDK 状态
     *
     * @return true: 正常; false: 异常
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean checkFacebook() {
        AnalyticsLogger.debug(TAG, "check facebook status");

        String className = "com.facebook.appevents.AppEventsLogger";
        String state = "failed. ";

        try {
            // Same pattern as the Firebase check, but only newLogger(Context) and logEvent(String,
            // Bundle) are required.
            Class<?> aClass = Class.forName(className);
            aClass.getMethod("newLogger", Context.class);
            aClass.getMethod("logEvent", String.class, Bundle.class);

            AnalyticsLogger.debug(TAG, "ok");
            return true;
        } catch (ClassNotFoundException e) {
            AnalyticsLogger.error(TAG, state + e.getLocalizedMessage());
            AnalyticsLogger.error(TAG, "advice: add dependency: facebook sdk.");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            AnalyticsLogger.error(TAG, state + e.getLocalizedMessage());
            AnalyticsLogger.error(TAG, "advice: add dependency facebook sdk. prefer version: [5, 6)");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 检查 AppsFlyer SDK 状态
     *
     * @return true: 正常; false: 异常
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean checkAppsflyer() {
        AnalyticsLogger.debug(TAG, "check af status");

        String className = "com.appsflyer.AppsFlyerLib";

        String state = "failed. ";
        try {
            Class<?> aClass = Class.forName(className);
            // Only the no-argument getInstance is required, and both failure cases give the same
            // advice.
            aClass.getMethod("getInstance");

            AnalyticsLogger.debug(TAG, "ok");
            return true;
        } catch (ClassNotFoundException e) {
            AnalyticsLogger.debug(TAG, state + e.getLocalizedMessage());
            AnalyticsLogger.error(TAG, "advice: add dependency: appsflyer sdk.");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            AnalyticsLogger.debug(TAG, state + e.getLocalizedMessage());
            AnalyticsLogger.error(TAG, "advice: add dependency: appsflyer sdk.");
            e.printStackTrace();
        }

        return false;
    }
}
