package com.minovex.solitairelib.alive

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.minovex.solitairelib.R

class WatchDogService : Service() {

    var mScreenReceiver: ScreenReceiver? = null
    private var handler: Handler? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        registerScreenReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterScreenReceiver()
        handler?.looper?.quitSafely()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(SERVICE_ID, Notification())
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                startService(Intent(this, WatchDogInnerService::class.java))
                val builder = NotificationCompat.Builder(this)
                builder.priority = NotificationCompat.PRIORITY_MIN

                builder.setSmallIcon(R.drawable.ic_notification1)
                startForeground(SERVICE_ID, builder.build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Service.START_STICKY
    }

    companion object {
        val SERVICE_ID = 1000

        fun sendStartAction(context: Context?) {
            if (context == null) {
                return
            }

            try {
                val intent = Intent(context, WatchDogService::class.java)
                intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                context.startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun registerScreenReceiver() {
        if (mScreenReceiver != null) {
            return
        }

        if (handler == null) {
            val handlerThread = HandlerThread("GuardReceiver")
            handlerThread.start()
            handler = Handler(handlerThread.looper)
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        mScreenReceiver = ScreenReceiver()
        registerReceiver(mScreenReceiver, filter, null, handler)
    }

    private fun unregisterScreenReceiver() {
        if (mScreenReceiver == null) {
            return
        }
        unregisterReceiver(mScreenReceiver)
        mScreenReceiver = null
    }

}
