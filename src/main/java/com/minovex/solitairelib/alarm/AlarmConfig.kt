/*
 * Reports whether notifications are enabled, treating a missing stored setting as enabled.
 */
package com.minovex.solitairelib.alarm

import android.content.Context

import com.minovex.solitairelib.util.Preferences

object AlarmConfig {
    fun alarmEnable(context: Context): Boolean = Preferences.getInt(context, "game-settings-Notification", 1) == 1
}
