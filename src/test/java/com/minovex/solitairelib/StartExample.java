package com.minovex.solitairelib;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.dalriren.unity.localdialog.DialogHelper;
import com.drarania.unity.push.PushClickListener;
import com.minovex.push.data.NotificationBean;
import com.minovex.push.receive.MinovexPushDeleteReceive;
import com.minovex.push.util.PushIntentUtil;
import com.minovex.solitairelib.alarm.AlarmUtils;
import com.minovex.solitairelib.alarm.data.DataSource;
import com.minovex.solitairelib.setting.SettingUtil;
import com.minovex.solitairelib.util.AAIDUtils;
import com.minovex.solitairelib.util.AnalyzeUtil;
import com.minovex.solitairelib.util.CommonUtil;
import com.minovex.solitairelib.util.NotchUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start: launches the game's activity as the OS does, then makes the calls that the game's
 * scripts make, printing what each returns and what Unity was sent. Not a test; run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private static void print(String call, Object result) {
        System.out.println("[start] " + call + " -> " + result);
    }

    @Test
    public void start() throws Exception {
        ClassicDelegateActivity activity = Robolectric.buildActivity(ClassicDelegateActivity.class).setup().get();
        print("launch ClassicDelegateActivity; UnityPlayer.currentActivity", UnityPlayer.currentActivity);

        DialogHelper.show(activity, "Accept the <a href=\"https://example.com/privacy\">privacy policy</a>", "Agree",
                () -> print("OnAcceptCallback.onAccept", "called"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("DialogHelper.show; dialog text", ((TextView) dialog.findViewById(
                com.dalriren.unity.localdialog.R.id.dialogtextView1)).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        print("press Agree; dialog showing", dialog.isShowing());
        DialogHelper.tryReShowDialog();
        print("DialogHelper.tryReShowDialog; dialog showing", dialog.isShowing());

        SettingUtil.openNetworkSetting();
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        print("SettingUtil.openNetworkSetting; started", settings.getAction());

        print("CommonUtil.isAudioMute", CommonUtil.isAudioMute(activity));
        print("CommonUtil.isDebugBuild", CommonUtil.isDebugBuild(activity));
        print("CommonUtil.getMetaData", CommonUtil.getMetaData(activity));
        print("CommonUtil.getFirebaseCrashInstanceSafety", CommonUtil.getFirebaseCrashInstanceSafety());

        NotchUtils.initDisCutout(activity);
        print("NotchUtils.isNotchScreen", NotchUtils.isNotchScreen(activity));
        print("NotchUtils.getSafeArea(top)", NotchUtils.getSafeArea(0, activity));
        print("NotchUtils.getStateBarHeight", NotchUtils.getStateBarHeight(activity));

        int before = UnityPlayer.sentMessages.size();
        AAIDUtils.requestAAID(activity);
        for (int i = 0; i < 100 && UnityPlayer.sentMessages.size() == before; i++) {
            Thread.sleep(20);
        }

        // Local notifications: the game sets an alarm (its scripts write the text Base64-encoded); the
        // shadow AlarmManager fires it and AlarmReceiver shows the notification; then cancel and dismiss.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications =
                Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        AlarmUtils.setAlarm(activity, 11, System.currentTimeMillis() + 3600_000L,
                Base64.encodeToString("Daily challenge".getBytes(UTF_8), Base64.DEFAULT),
                Base64.encodeToString("A new deal is waiting".getBytes(UTF_8), Base64.DEFAULT), "daily_1");
        print("AlarmUtils.setAlarm; alarm at", alarms.peekNextScheduledAlarm().triggerAtTime);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Notification shown = notifications.getNotification(11);
        print("alarm fired; notification shown", shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        AlarmUtils.cancelAlarm(activity, 11);
        print("AlarmUtils.cancelAlarm; stored alarm 11", DataSource.INSTANCE.getEntity(activity, 11));
        AlarmUtils.dismissNotification(activity, 11);
        print("AlarmUtils.dismissNotification; notifications shown", notifications.size());

        // Analytics: the game's event reaches the Firebase Analytics stand-in.
        Bundle eventParams = new Bundle();
        eventParams.putString("level", "3");
        AnalyzeUtil.sendEvent("level_win", eventParams);

        // Push handlers: the push SDK's part, a tapped push and a dismissed one.
        new PushClickListener().onClick(activity, new NotificationBean());
        print("PushClickListener.onClick; started", Shadows.shadowOf(activity).getNextStartedActivity());
        activity.sendBroadcast(new Intent(activity, MinovexPushDeleteReceive.class)
                .putExtra(PushIntentUtil.EXTRA_HMS_ID, "hms-42"));
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("FirebaseAnalytics") || item.tag.equals("MinovexPush") || item.tag.startsWith("Analytics::")) {
                System.out.println("[log] " + item.tag + ": " + item.msg);
            }
        }

        for (String line : UnityPlayer.sentMessages) {
            System.out.println("[unity] " + line);
        }
    }
}
