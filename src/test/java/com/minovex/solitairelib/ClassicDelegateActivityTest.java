/*
 * Launches ClassicDelegateActivity through its full lifecycle and checks what start-up sets up.
 * The activity becomes UnityPlayer.currentActivity, a job for KeepLiveService is pending, and
 * SettingUtil can start the wireless settings screen through it. The second test clears
 * SettingUtil's static activity reference to show that the call is then ignored.
 */
package com.minovex.solitairelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.minovex.solitairelib.alive.KeepLiveService;
import com.minovex.solitairelib.setting.SettingUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClassicDelegateActivityTest {

    @Test
    public void launchMakesTheGameHostRegistersSettingsAndSchedulesKeepAlive() {
        ActivityController<ClassicDelegateActivity> controller = Robolectric.buildActivity(ClassicDelegateActivity.class).setup();
        ClassicDelegateActivity activity = controller.get();
        assertSame(activity, UnityPlayer.currentActivity);

        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only the first pending job is read, so this checks that a KeepLiveService job exists,
        // not how many jobs there are.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(KeepLiveService.class.getName(), job.getService().getClassName());

        // SettingUtil is called with no activity argument; it starts the settings intent from the
        // activity that launch registered.
        SettingUtil.openNetworkSetting();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Delivers a new intent to the running activity; afterwards getIntent carries its extra,
        // so the activity's intent has been replaced.
        controller.newIntent(new Intent().putExtra("isFromNotification", true));
        assertEquals(true, activity.getIntent().getBooleanExtra("isFromNotification", false));
    }

    @Test
    public void openNetworkSettingBeforeAnyActivityRegisteredDoesNothing() {
        ClassicDelegateActivity activity = Robolectric.buildActivity(ClassicDelegateActivity.class).setup().get();
        // Launch sets this static field, so it is nulled after setup to model a call made while no
        // activity is held.
        ReflectionHelpers.setStaticField(SettingUtil.class, "classicActivity", null);
        SettingUtil.openNetworkSetting();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
