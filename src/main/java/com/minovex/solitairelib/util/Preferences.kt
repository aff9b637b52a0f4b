package com.minovex.solitairelib.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The game's own store, shared with the Unity scripts: Unity's PlayerPrefs file on Android.
 */
object Preferences {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + ".v2.playerprefs", Context.MODE_PRIVATE)

    fun getInt(context: Context, key: String, def: Int): Int = prefs(context).getInt(key, def)

    fun getString(context: Context, key: String, def: String): String = prefs(context).getString(key, def) ?: def

    fun setString(context: Context, key: String, value: String) {
        prefs(context).edit().putString(key, value).apply()
    }
}
