/*
 * Tests the keep-alive services. KeepLiveService's job start launches WatchDogService and leaves a
 * job with id 1 pending. WatchDogService registers a receiver for screen-off broadcasts.
 * WatchDogInnerService goes foreground with WatchDogService's SERVICE_ID as its notification id
 * and then stops itself.
 */
package com.minovex.solitairelib.alive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void jobStartsTheWatchDogAndSchedulesItselfAgain() {
        KeepLiveService service = Robolectric.setupService(KeepLiveService.class);
        // JobParameters has no public constructor, so one is built by reflection with job id 1 and
        // null or default values elsewhere. The argument types must match the hidden constructor
        // of the platform level Robolectric runs, or callConstructor throws.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 1), ClassParameter.from(android.os.PersistableBundle.class, null),
                ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));

        service.onStartJob(params);

        // The job start launches WatchDogService as a service, not as an activity.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(WatchDogService.class.getName(), started.getComponent().getClassName());
        JobScheduler scheduler = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is found again under id 1, the id of the job being run.
        assertEquals(1, scheduler.getPendingJob(1).getId());
    }

    @Test
    public void watchDogListensForTheScreenAndTheInnerServiceStopsItself() {
        Robolectric.setupService(WatchDogService.class);
        assertTrue(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));

        WatchDogInnerService inner = Robolectric.buildService(WatchDogInnerService.class).create().get();
        // Called directly with start id 1, after create only.
        inner.onStartCommand(new Intent(), 0, 1);
        // SERVICE_ID is read through the Kotlin companion accessor and is the id the inner service
        // posts its foreground notification under.
        assertEquals(WatchDogService.Companion.getSERVICE_ID(), shadowOf(inner).getLastForegroundNotificationId());
        assertTrue(shadowOf(inner).isStoppedBySelf());
    }
}
