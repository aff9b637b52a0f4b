package com.minovex.solitairelib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.dalriren.unity.localdialog.DialogHelper;
import com.minovex.solitairelib.setting.SettingUtil;
import com.minovex.solitairelib.util.AAIDUtils;
import com.minovex.solitairelib.util.CommonUtil;
import com.minovex.solitairelib.util.NotchUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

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

        for (String line : UnityPlayer.sentMessages) {
            System.out.println("[unity] " + line);
        }
    }
}
