/*
 * Calls the library's entry points in one sequence under Robolectric: the activity launch, the
 * consent dialog, settings, device utilities, the advertising id, local notifications, analytics
 * and push handlers, then the ad bridge against an in-process ad server. Each step prints its
 * result through print. Steps that finish asynchronously wait with TestAdServer.await for a
 * message in UnityPlayer.sentMessages, and the final loop dumps all of those messages. The
 * activity is launched first because SettingUtil works through the activity that launch registers.
 * The base URLs are set before AdsdkBridge.init, and listeners are set before load.
 */
package com.minovex.solitairelib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalriren.unity.adsdk.AdsdkBridge;
import com.dalriren.unity.adsdk.AdsdkBridgeSettings;
import com.dalriren.unity.localdialog.DialogHelper;
import com.drarania.unity.push.PushClickListener;
import com.minovex.learnings.TestAdServer;
import com.minovex.learnings.interstitial.InterstitialActivity;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import adserver.AdServer;

/**
 * The start: launches the game's activity as the OS does, then makes the calls that the game's
 * scripts make, printing what each returns and what Unity was sent. Not a test; run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * The "[start]" prefix separates these lines from the "[log]" and "[unity]" lines printed
     * further down.
     */
    private static void print(String call, Object result) {
        System.out.println("[start] " + call + " -> " + result);
    }

    @Test
    public void start() throws Exception {
        ClassicDelegateActivity activity = Robolectric.buildActivity(ClassicDelegateActivity.class).setup().get();
        print("launch ClassicDelegateActivity; UnityPlayer.currentActivity", UnityPlayer.currentActivity);
        print("launch; keep-alive job scheduled", ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs().get(0).getService().getClassName());

        // The message carries an HTML link; the printed TextView content shows how the dialog
        // rendered it.
        DialogHelper.show(activity, "Accept the <a href=\"https://example.com/privacy\">privacy policy</a>", "Agree",
                () -> print("OnAcceptCallback.onAccept", "called"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("DialogHelper.show; dialog text", ((TextView) dialog.findViewById(
                com.dalriren.unity.localdialog.R.id.dialogtextView1)).getText());
        // Clicking Agree runs the accept callback, and idling the main looper lets any work the
        // click posted finish before isShowing is printed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        print("press Agree; dialog showing", dialog.isShowing());
        // Called after acceptance; the printed state shows whether the dialog comes back.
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

        // The count is recorded first so the wait ends on the new message that requestAAID sends
        // asynchronously, not on any earlier message.
        int before = UnityPlayer.sentMessages.size();
        AAIDUtils.requestAAID(activity);
        TestAdServer.await(() -> UnityPlayer.sentMessages.size() > before);

        // Local notifications: the game sets an alarm (its scripts write the text Base64-encoded); the
        // shadow AlarmManager fires it and AlarmReceiver shows the notification; then cancel and dismiss.
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications =
                Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Alarm id 11 is set one hour ahead (3,600,000 ms); title and text go in Base64 as the
        // scripts send them, and "daily_1" is the text key.
        AlarmUtils.setAlarm(activity, 11, System.currentTimeMillis() + 3600_000L,
                Base64.encodeToString("Daily challenge".getBytes(UTF_8), Base64.DEFAULT),
                Base64.encodeToString("A new deal is waiting".getBytes(UTF_8), Base64.DEFAULT), "daily_1");
        print("AlarmUtils.setAlarm; alarm at", alarms.peekNextScheduledAlarm().triggerAtTime);
        // Firing the alarm sends its PendingIntent, and idling the looper lets AlarmReceiver post
        // notification 11 before it is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Notification shown = notifications.getNotification(11);
        print("alarm fired; notification shown", shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
        AlarmUtils.cancelAlarm(activity, 11);
        // Cancelling deletes the stored entry, so this prints null.
        print("AlarmUtils.cancelAlarm; stored alarm 11", DataSource.INSTANCE.getEntity(activity, 11));
        AlarmUtils.dismissNotification(activity, 11);
        // Dismissing removes notification 11, leaving the count printed here.
        print("AlarmUtils.dismissNotification; notifications shown", notifications.size());

        // Analytics: the game's event reaches the Firebase Analytics stand-in.
        Bundle eventParams = new Bundle();
        eventParams.putString("level", "3");
        // The event is logged under the "FirebaseAnalytics" tag and printed by the log loop below.
        AnalyzeUtil.sendEvent("level_win", eventParams);

        // Push handlers: the push SDK's part, a tapped push and a dismissed one.
        new PushClickListener().onClick(activity, new NotificationBean());
        print("PushClickListener.onClick; started", Shadows.shadowOf(activity).getNextStartedActivity());
        activity.sendBroadcast(new Intent(activity, MinovexPushDeleteReceive.class)
                .putExtra(PushIntentUtil.EXTRA_HMS_ID, "hms-42"));
        ShadowLooper.idleMainLooper();
        // Robolectric keeps every log line, so only the analytics and push tags are echoed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("FirebaseAnalytics") || item.tag.equals("MinovexPush") || item.tag.startsWith("Analytics::")) {
                System.out.println("[log] " + item.tag + ": " + item.msg);
            }
        }

        // Ads: AdsdkBridge against the ad server stand-in, started in-process.
        int adPort = AdServer.start(0);
        System.setProperty("learnings.baseUrl", "http://127.0.0.1:" + adPort + "/ads/v1/");
        System.setProperty("adsdk.baseUrl", "http://127.0.0.1:" + adPort + "/");
        // The settings, as the game's scripts set them before init.
        AdsdkBridgeSettings.setInitListenerCallback("AdsdkManager");
        AdsdkBridgeSettings.setPackageName(activity.getPackageName());
        AdsdkBridgeSettings.setProductionId("solitaire");
        AdsdkBridgeSettings.setUseV3(true);
        AdsdkBridgeSettings.setLoadStrategy(4);
        AdsdkBridgeSettings.setLoadStrategyMsg("4: start from the server's config");
        AdsdkBridgeSettings.setInstallTime(System.currentTimeMillis());
        AdsdkBridge.init();
        // Init completes asynchronously and reports success as a message to the object named in
        // setInitListenerCallback.
        TestAdServer.await(() -> UnityPlayer.sentMessages.contains("AdsdkManager.OnInitSuccess()"));
        print("AdsdkBridge.init; getConfigName", AdsdkBridge.getConfigName());
        print("AdsdkBridge.getConfigVersion", AdsdkBridge.getConfigVersion());

        // Both ad groups report to the "AdListener" object; the load and show waits below watch
        // for its messages.
        AdsdkBridge.setADListener("interstitial_main", "AdListener");
        AdsdkBridge.setADListener("banner_main", "AdListener");
        // The banner size is set before getBannerHeightPixel, so the printed height comes from
        // this setting.
        AdsdkBridge.setBannerSize("banner_main", 50);
        print("AdsdkBridge.getBannerHeightPixel(banner_main)", AdsdkBridge.getBannerHeightPixel("banner_main"));
        print("AdsdkBridge.IsValidSync(interstitial_main) before load", AdsdkBridge.IsValidSync("interstitial_main", false, "home"));
        // Both loads run concurrently; the wait returns only once each group has reported
        // OnADGroupLoaded.
        AdsdkBridge.load("interstitial_main");
        AdsdkBridge.load("banner_main");
        TestAdServer.await(() -> UnityPlayer.sentMessages.contains("AdListener.OnADGroupLoaded(interstitial_main)")
                && UnityPlayer.sentMessages.contains("AdListener.OnADGroupLoaded(banner_main)"));
        // The asynchronous form names AdsdkManager as its receiver; IsValidSync on the next line
        // returns the answer directly.
        AdsdkBridge.isValid("interstitial_main", false, "home", "AdsdkManager", 1);
        print("AdsdkBridge.IsValidSync(interstitial_main) after load", AdsdkBridge.IsValidSync("interstitial_main", false, "home"));

        // As in InterstitialAdTest, show only records an activity start, so the ad's activity is
        // built from that intent.
        AdsdkBridge.show("interstitial_main", "home");
        // The OS opens the ad's screen; the player taps the ad, then its close button.
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        TestAdServer.await(() -> UnityPlayer.sentMessages.contains("AdListener.OnADShow(interstitial_main)"));
        ((ViewGroup) ad.findViewById(com.minovex.learnings.R.id.root_view)).getChildAt(0).performClick();
        // The close button, after the ad's root view.
        ((ViewGroup) ad.findViewById(com.minovex.learnings.R.id.interstitial_frame)).getChildAt(1).performClick();
        AdsdkBridge.isValid("interstitial_main", false, "home", "AdsdkManager", 2);
        print("AdsdkBridge.show(interstitial_main); IsValidSync after show", AdsdkBridge.IsValidSync("interstitial_main", false, "home"));

        // Robolectric's window manager never reports the window as visible, as a device's does.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AdsdkBridge.showBanner("banner_main", 0, 0, "home", true);
        // Advancing the main looper by a second runs work that showBanner posted or delayed,
        // before the wait for OnADShow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestAdServer.await(() -> UnityPlayer.sentMessages.contains("AdListener.OnADShow(banner_main)"));
        AdsdkBridge.hideBanner("banner_main");
        print("AdsdkBridge.showBanner, hideBanner(banner_main); IsValidSync", AdsdkBridge.IsValidSync("banner_main", false, "home"));

        // Prints every message sent to Unity during the run, in the order sent.
        for (String line : UnityPlayer.sentMessages) {
            System.out.println("[unity] " + line);
        }
    }
}
