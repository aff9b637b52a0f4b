package com.minovex.solitairelib.alive

import android.app.Service
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.minovex.solitairelib.R

class WatchDogInnerService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        try {
            val builder = NotificationCompat.Builder(this)
            builder.priority = NotificationCompat.PRIORITY_MIN

            builder.setSmallIcon(R.drawable.ic_notification1)
            startForeground(WatchDogService.SERVICE_ID, builder.build())
            stopForeground(true)
            stopSelf()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
