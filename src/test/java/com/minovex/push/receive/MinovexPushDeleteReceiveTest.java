/*
 * Sends a broadcast straight to MinovexPushDeleteReceive with an id extra. It then checks the
 * first "MinovexPush" log line, which the receiver writes as "notification delete hmsId:" followed
 * by that id.
 */
package com.minovex.push.receive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.minovex.push.util.PushIntentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MinovexPushDeleteReceiveTest {

    @Test
    public void deletedPushIsLoggedWithItsHmsId() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(context, MinovexPushDeleteReceive.class).putExtra(PushIntentUtil.EXTRA_HMS_ID, "hms-42"));
        // The receiver runs on the main looper, so idling it delivers the broadcast before the log
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notification delete hmsId:hms-42", ShadowLog.getLogsForTag("MinovexPush").get(0).msg);
    }
}
