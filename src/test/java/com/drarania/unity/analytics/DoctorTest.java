/*
 * Calls the three Doctor checks on the test classpath, where only checkFirebase finds its
 * dependency. It then collects the error-level lines under the Analytics::Doctor tag that start
 * with "advice".
 */
package com.drarania.unity.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoctorTest {

    @Test
    public void reportsFirebasePresentAndTheOthersAbsentWithAdvice() {
        assertTrue(Doctor.checkFirebase());
        assertFalse(Doctor.checkFacebook());
        assertFalse(Doctor.checkAppsflyer());
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics::Doctor")) {
            // Only error-level advice lines count, and order matters: the list must match the two
            // failed checks in the order they were called.
            if (item.type == android.util.Log.ERROR && item.msg.startsWith("advice")) {
                errors.add(item.msg);
            }
        }
        assertEquals(List.of("advice: add dependency: facebook sdk.", "advice: add dependency: appsflyer sdk."), errors);
    }
}
