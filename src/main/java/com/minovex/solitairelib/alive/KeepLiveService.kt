package com.minovex.solitairelib.alive

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class KeepLiveService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {

        Log.d(TAG, "onStartJob")

        try {
            if (!isRunning(this)) {
                WatchDogService.sendStartAction(this)
            }

            refreshScheduler(this)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "Job Start Error: " + e.localizedMessage)
        }
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }

    fun isRunning(context: Context): Boolean {
        try {
            val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    ?: return false

            val services = manager.getRunningServices(Integer.MAX_VALUE)
            if (services.size <= 0) {
                return false
            }

            for (i in 0 until services.size) {
                val name = services[i].service
                val className = name.className
                if (WatchDogService::class.java.name == className) {
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    companion object {
        private val TAG = KeepLiveService::class.java.name

        fun refreshScheduler(context: Context?) {
            if (context == null) {
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                    val componentName = ComponentName(context, KeepLiveService::class.java)
                    val builder = JobInfo.Builder(1, componentName)
                    builder.setRequiresCharging(true)
                    builder.setRequiresDeviceIdle(true)
                    builder.setPeriodic((60 * 60 * 1000).toLong())
                    jobScheduler.schedule(builder.build())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
