/*
 * Logs analytics events to Firebase Analytics through reflection, so nothing here refers to that
 * class directly. Each overload looks up FirebaseAnalytics.getInstance(Context) and
 * logEvent(String, Bundle) again on every call, builds or takes a Bundle, and invokes logEvent.
 * Any Exception, including the class being absent, is printed and swallowed.
 */
package com.minovex.solitairelib.util

import android.content.Context
import android.os.Bundle

object Analyze {

    fun sendEvent(context: Context, eventName: String, map: Map<String, String>) {
        try {
            val analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
            val getInstanceMethod = analyticsClass.getMethod("getInstance", Context::class.java)
            // getInstance is static, so null is passed as the receiver.
            val analyticsIns = getInstanceMethod.invoke(null, context)
            val logMethod =
                analyticsClass.getMethod("logEvent", String::class.java, Bundle::class.java)
            val bundle = Bundle()
            // Each map entry becomes a string extra; an empty map logs the event with an empty
            // bundle.
            for (mutableEntry in map) {
                bundle.putString(mutableEntry.key, mutableEntry.value)
            }
            logMethod.invoke(analyticsIns, eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When called with only a name, the default key and value still put one pair into the bundle.
     */
    fun sendEvent(context: Context, eventName: String, key: String = "", value: String = "") {
        try {
            val analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
            val getInstanceMethod = analyticsClass.getMethod("getInstance", Context::class.java)
            val analyticsIns = getInstanceMethod.invoke(null, context)
            val logMethod =
                analyticsClass.getMethod("logEvent", String::class.java, Bundle::class.java)
            val bundle = Bundle()
            bundle.putString(key, value)
            logMethod.invoke(analyticsIns, eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendEvent(context: Context, eventName: String, bundle: Bundle) {
        try {
            val analyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
            val getInstanceMethod = analyticsClass.getMethod("getInstance", Context::class.java)
            val analyticsIns = getInstanceMethod.invoke(null, context)
            val logMethod =
                analyticsClass.getMethod("logEvent", String::class.java, Bundle::class.java)

            // The caller's bundle is passed through as given.
            logMethod.invoke(analyticsIns, eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
