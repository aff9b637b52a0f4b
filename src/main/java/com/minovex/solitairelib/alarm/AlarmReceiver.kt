package com.minovex.solitairelib.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.minovex.solitairelib.alarm.data.DataSource

/**
 * Shows the notification of a fired alarm, and sets the stored alarms again after a reboot.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            AlarmUtils.ACTION -> {
                // The entity stays stored so that resetAllAlarm sets it again after a reboot.
                val entity = DataSource.getEntity(context, intent.getIntExtra("id", -1)) ?: return
                Notification(context, entity).show()
            }
            Intent.ACTION_BOOT_COMPLETED -> AlarmUtils.resetAllAlarm(context)
        }
    }
}
