/*
 * Schedules exact alarms that broadcast an explicit intent to AlarmReceiver, cancels them, and
 * restores them from DataSource. Each PendingIntent uses the entity id as its request code, so
 * scheduling the same id again replaces the earlier alarm. The public setAlarm that takes text
 * saves the entity first, which lets resetAllAlarm reload it later and reschedule it.
 * CloseActivity relaunches the current activity through AlarmManager and then ends the process.
 */
package com.minovex.solitairelib.alarm

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.minovex.solitairelib.alarm.data.AlarmEntity
import com.minovex.solitairelib.alarm.data.DataSource

import org.json.JSONException

object AlarmUtils {
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. This fits in an Int and is
     * widened when added to a Long time.
     */
    val WEEKTIMEINMS = 7 * 24 * 1000 * 60 * 60
    val ACTION = "android.intent.action.minovex.notification"

    private fun getIntent(context: Context): Intent {
        val intent = Intent()
        intent.action = ACTION
        //必须设置接收器所在的包名与类名
        intent.setClass(
            context, AlarmReceiver::class.java
        )
        // Lets the broadcast reach the app even while the app is in the stopped state.
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        return intent
    }


    /**
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per id and overwrites its extras. The branches
     * pick the most exact call each API level offers, and setExactAndAllowWhileIdle also fires
     * during Doze. Failures are only printed, and nothing is scheduled if the service is missing.
     */
    private fun setAlarm(context: Context, id: Int, intent: Intent, time: Long) {
        val pi = PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (am != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        time,
                        pi
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    am.setAlarmClock(
                        AlarmManager.AlarmClockInfo(
                            time,
                            pi
                        ), pi)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC_WAKEUP, time, pi)
                } else {
                    am[AlarmManager.RTC_WAKEUP, time] = pi
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setAlarm(context: Context, entity: AlarmEntity) {
        val intent = getIntent(context)
        intent.putExtra("id", entity.id)
        setAlarm(context, entity.id, intent, entity.time)
    }

    fun resetAllAlarm(context: Context) {
        val list = DataSource.getAllEntity(context)
        for (entity in list) {
            val now = System.currentTimeMillis()
            if (entity.time < now) {
                // Moves a past time forward in whole weeks until it is no longer before now. For
                // example, a time 10 days ago becomes 3 days ago, then 4 days ahead. A time that
                // lands exactly on now is skipped by the next check.
                while (entity.time < now) {
                    entity.time += WEEKTIMEINMS
                }
            }
            if (entity.time > now) {
                setAlarm(context, entity)
            }
        }
    }


    @JvmStatic
    fun setAlarm(context: Context, id: Int, time: Long, title: String, content: String, txtKey: String) {
        val entity = AlarmEntity(id, title, content, time, txtKey)
        DataSource.saveAlarm(context, entity)
        val intent = getIntent(context)
        intent.putExtra("id", id)
        setAlarm(context, id, intent, time)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun cancelAlarm(context: Context, groupId: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        if (alarmManager != null) {
            val intent = getIntent(context)
            intent.putExtra("id", groupId)
            // Matches the PendingIntent built by setAlarm because the action, component, category
            // and request code are equal, and extras are ignored when matching. Stored entities
            // are deleted only when the alarm service is available.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                groupId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager.cancel(pendingIntent)
            DataSource.deleteEntitiesByGroupId(context, groupId)
        }
    }

    @JvmStatic
    fun dismissNotification(context: Context, groupId: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(groupId)
    }

    @JvmStatic
    fun CloseActivity(activity: Activity) {
        // Copies the activity's launch intent and schedules it at once on a non-wakeup RTC alarm,
        // then exits with status 2.
        val intent: Intent = Intent(activity.getIntent())
        val restartIntent = PendingIntent.getActivity(
            activity.getBaseContext(), 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        val mgr: AlarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr[AlarmManager.RTC, System.currentTimeMillis()] = restartIntent
        System.exit(2)
    }
}
