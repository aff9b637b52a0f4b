/*
 * Looks up the device advertising ID and passes it to Unity's AndroidCallback object through the
 * IDFACallback method, sending an empty string if the lookup fails.
 */
package com.minovex.solitairelib.util

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.unity3d.player.UnityPlayer

object AAIDUtils {

    @JvmStatic
    fun requestAAID(context: Context) {
        // The lookup blocks, so it runs on its own thread rather than the caller's.
        object : Thread() {
            override fun run() {
                UnityPlayer.UnitySendMessage("AndroidCallback", "IDFACallback", getAAID(context))
            }
        }.start()
    }

    @JvmStatic
    private fun getAAID(context: Context): String {
        return try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            adInfo.id.orEmpty()
        } catch (e: Exception) {
            ""
        }
    }

}
