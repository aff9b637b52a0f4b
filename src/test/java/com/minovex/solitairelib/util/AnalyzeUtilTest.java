/*
 * Launches ClassicDelegateActivity first, sends one event through AnalyzeUtil, and checks that the
 * first "FirebaseAnalytics" log line gives the event name and the bundle's contents.
 */
package com.minovex.solitairelib.util;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.minovex.solitairelib.ClassicDelegateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeUtilTest {

    @Test
    public void sendEventReachesFirebaseAnalytics() {
        Robolectric.buildActivity(ClassicDelegateActivity.class).setup();
        Bundle bundle = new Bundle();
        bundle.putString("level", "3");
        AnalyzeUtil.sendEvent("level_win", bundle);
        assertEquals("event level_win Bundle[{level=3}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }
}
