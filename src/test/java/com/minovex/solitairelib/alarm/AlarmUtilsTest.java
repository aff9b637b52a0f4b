/*
 * Tests local notifications from scheduling through display and removal. AlarmUtils.setAlarm
 * stores an AlarmEntity in DataSource and schedules it with AlarmManager. Firing the alarm shows a
 * notification built from the entity, and cancelAlarm and dismissNotification remove the stored
 * entry and the shown notification. The helpers read Robolectric's alarm and notification shadows
 * and write the PlayerPrefs that the package's Notification class checks before showing. Title and
 * content are passed through Base64, since stored entities hold encoded text.
 */
package com.minovex.solitairelib.alarm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.minovex.solitairelib.alarm.data.AlarmEntity;
import com.minovex.solitairelib.alarm.data.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilsTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Context mContext = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.DEFAULT);
    }

    /** Writes the game's PlayerPrefs as the Unity scripts do. */
    private void setPlayerPref(String key, int value) {
        // The file is the package name plus ".v2.playerprefs". commit writes synchronously, so the
        // value is in place before the next show() reads it.
        mContext.getSharedPreferences(mContext.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }

    private String shownTitle(int id) {
        android.app.Notification notification = notifications().getNotification(id);
        // Returns null when nothing is shown under that id, which the suppression cases assert.
        return notification == null ? null : notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void setFireCancelAndDismissAnAlarm() throws Exception {
        long time = System.currentTimeMillis() + DAY;
        AlarmUtils.setAlarm(mContext, 31, time, encode("Daily deal"), encode("Your cards are waiting"), "noti_daily");
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(time, alarm.triggerAtTime);

        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Notification shown = notifications().getNotification(31);
        assertEquals("Daily deal", shownTitle(31));
        assertEquals("Your cards are waiting", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // The tap intent carries the flag, the alarm id as "serialNumber" and the text key that
        // setAlarm received.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("isFromNotification", false));
        assertEquals(31, tap.getIntExtra("serialNumber", -1));
        assertEquals("noti_daily", tap.getStringExtra("txtKey"));
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // The second word of each log line is the event name, so "event act_show_noti ..."
            // yields "act_show_noti".
            events.add(item.msg.split(" ")[1]);
        }
        assertEquals(List.of("act_show_noti", "push_show"), events);
        // Firing does not delete the stored entry; only cancelAlarm does.
        assertNotNull(DataSource.INSTANCE.getEntity(mContext, 31));

        AlarmUtils.cancelAlarm(mContext, 31);
        assertNull(DataSource.INSTANCE.getEntity(mContext, 31));
        AlarmUtils.dismissNotification(mContext, 31);
        assertEquals(0, notifications().size());
    }

    @Test
    public void nothingShowsWhileGamingOrSwitchedOff() {
        // This Notification is the package's own class, which is why android.app.Notification is
        // written out in full elsewhere.
        Notification notification = new Notification(mContext, new AlarmEntity(4, encode("t"), encode("c"), 0L, ""));
        setPlayerPref("is_gaming", 1);
        // With "is_gaming" at 1, nothing is shown.
        notification.show();
        assertNull(shownTitle(4));

        setPlayerPref("is_gaming", 0);
        // With "game-settings-Notification" at 0, nothing is shown either; the notification
        // appears only once both prefs allow it.
        setPlayerPref("game-settings-Notification", 0);
        notification.show();
        assertNull(shownTitle(4));

        setPlayerPref("game-settings-Notification", 1);
        notification.show();
        assertEquals("t", shownTitle(4));
        // Showing the notification directly logs no analytics events, unlike the fired alarm in
        // the first test.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void plainTextShowsAsIsAndIsStoredEncoded() {
        // The title is plain text and the content is encoded. Both show decoded and both are
        // stored encoded, so showing the stored entity again still gives "Hello".
        AlarmUtils.setAlarm(mContext, 5, System.currentTimeMillis() + DAY, "Hello", encode("Come back"), "");
        new Notification(mContext, DataSource.INSTANCE.getEntity(mContext, 5)).show();
        assertEquals("Hello", shownTitle(5));
        AlarmEntity stored = DataSource.INSTANCE.getEntity(mContext, 5);
        assertEquals(encode("Hello"), stored.getTitle());
        assertEquals(encode("Come back"), stored.getContent());

        new Notification(mContext, stored).show();
        assertEquals("Hello", shownTitle(5));
    }

    @Test
    public void bootSetsPassedAlarmsAgainWholeWeeksLater() {
        long now = System.currentTimeMillis();
        // A boot reschedules alarm 1, due ten days ago, a whole number of weeks later. Seven days
        // on is still three days past, so it lands fourteen days on, four days ahead of now. Alarm
        // 2 keeps its own time.
        DataSource.INSTANCE.saveAlarm(mContext, new AlarmEntity(1, "t", "c", now - 10 * DAY, ""));
        DataSource.INSTANCE.saveAlarm(mContext, new AlarmEntity(2, "t", "c", now + DAY, ""));

        new AlarmReceiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(now + DAY, scheduled.get(0).triggerAtTime);
        assertEquals(now - 10 * DAY + 14 * DAY, scheduled.get(1).triggerAtTime);
    }

    @Test
    public void cancelDeletesOnlyTheAlarmWithThatId() throws Exception {
        long time = System.currentTimeMillis() + DAY;
        // Id 0 is included so the test also shows that cancelling id 0 does not touch id 7.
        AlarmUtils.setAlarm(mContext, 0, time, "t", "c", "");
        AlarmUtils.setAlarm(mContext, 7, time + 1, "t", "c", "");

        AlarmUtils.cancelAlarm(mContext, 0);
        assertNull(DataSource.INSTANCE.getEntity(mContext, 0));
        assertNotNull(DataSource.INSTANCE.getEntity(mContext, 7));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(time + 1, alarms().peekNextScheduledAlarm().triggerAtTime);
    }
}
