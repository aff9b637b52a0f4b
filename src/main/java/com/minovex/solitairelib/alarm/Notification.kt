/*
 * Posts the notification for one alarm entity and reports it to analytics. show returns without
 * posting when the context is null, when the "is_gaming" preference equals 1, or when AlarmConfig
 * reports notifications disabled. Otherwise it builds a tap intent into DelegateActivity that
 * carries the entity's id and txtKey. It then makes sure the channel exists on API 26 and later
 * and decodes the stored Base64 title and content. The notification is posted under the entity id,
 * so AlarmUtils.dismissNotification can remove it by that id.
 */
package com.minovex.solitairelib.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64

import androidx.core.app.NotificationCompat

import com.dalriren.unity.delegate.unity.DelegateActivity
import com.minovex.solitairelib.R
import com.minovex.solitairelib.alarm.data.AlarmEntity
import com.minovex.solitairelib.alarm.data.DataSource
import com.minovex.solitairelib.util.Analyze
import com.minovex.solitairelib.util.Preferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Notification (var context: Context?, var entity: AlarmEntity) {

    fun show() {
        if (context == null) {
            return
        }
        if (Preferences.getInt(context!!, "is_gaming", 0) == 1) {
            return
        }
        if (!AlarmConfig.alarmEnable(context!!)) {
            return
        }

        val notiIntent = Intent(context!!, DelegateActivity::class.java)
        notiIntent.putExtra("isFromNotification", true)
        notiIntent.putExtra("serialNumber", entity.id)
        notiIntent.putExtra("txtKey", entity.txtKey)
        // NEW_TASK is required because the activity is started from a context that may not be an
        // activity.
        notiIntent.flags = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK

        // The alarm id is the request code, so each notification keeps its own extras.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context!!.applicationContext,
            entity.id,
            notiIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager.IMPORTANCE_HIGH
        } else {
            0
        }
        val manager =
            context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (manager != null) {
            // Creating a channel that already exists does not override settings the user changed
            // on it, so this can run on every show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: CharSequence = "game Daily Notification"
                val channel = NotificationChannel(
                    "game-daily-notification-channel-01",
                    name,
                    importance
                )
                manager.createNotificationChannel(channel)
            }
            // Text that is not yet Base64-encoded is shown as is and stored encoded.
            val title: String = try {
                // Base64.decode throws for text outside the Base64 alphabet or with bad padding,
                // which sends it to the fallback. Plain text that happens to be valid Base64 is
                // shown as its decoded bytes instead.
                String(Base64.decode(entity.title, Base64.DEFAULT))
            } catch (e: Exception) {
                val rawTitle = entity.title
                if (context != null) {
                    entity.title = entity.title.toByteArray(Charsets.UTF_8).let {
                        Base64.encodeToString(it, Base64.DEFAULT)
                    }
                    DataSource.saveAlarm(context!!, entity)
                }
                rawTitle
            }

            // This uses the same fallback as the title. When both fall back, the same entity
            // object is saved twice, and the second save carries both encoded fields.
            val content: String = try {
                String(Base64.decode(entity.content, Base64.DEFAULT))
            } catch (e: Exception) {
                val rawContent = entity.content
                if (context != null) {
                    entity.content = entity.content.toByteArray(Charsets.UTF_8).let {
                        Base64.encodeToString(it, Base64.DEFAULT)
                    }
                    DataSource.saveAlarm(context!!, entity)
                }
                rawContent
            }

            val builder = NotificationCompat.Builder(context!!, "game-daily-notification-channel-01")
                    .setContentText(content).setContentTitle(title).setTicker("unity-game")
                    .setSmallIcon(R.drawable.ic_notification1)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            context!!.resources,
                            R.drawable.ic_notification_large
                        )
                    )
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
            // Cancelling first removes any notification already shown under this id, so the new
            // one is posted afresh rather than updated in place.
            manager.cancel(entity.id)
            manager.notify(entity.id, builder.build())

            // Analytics events are sent only for entities with a non-empty txtKey, and only after
            // the notification is posted.
            if (entity.txtKey.isNotEmpty()) {
                val params = HashMap<String, String>()
                params["txt_key"] = entity.txtKey
                // Integer division drops the id's last digit, so id 123 reports "12". Locale.US
                // keeps the date digits the same on every device.
                params["id"] = "${entity.id / 10}"
                params["date"] = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date())
                Analyze.sendEvent(context!!, "act_show_noti", params)
                val params2 = HashMap<String, String>()
                params2["txt_key"] = entity.txtKey
                params2["push_id"] = "${entity.id / 10}"
                Analyze.sendEvent(context!!, "push_show", params2)
            }
        }
    }
}
