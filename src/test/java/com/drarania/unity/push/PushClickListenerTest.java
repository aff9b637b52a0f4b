/*
 * Clicks a push notification through PushClickListener with an empty NotificationBean and checks
 * both of its effects: the start source recorded in GameAnalytics and the activity it launches.
 */
package com.drarania.unity.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.drarania.unity.analytics.GameAnalytics;
import com.minovex.push.data.NotificationBean;
import com.minovex.solitairelib.ClassicDelegateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PushClickListenerTest {

    @Test
    public void clickSetsStartSourceAndOpensTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new PushClickListener().onClick(app, new NotificationBean());

        // sAppStartSource is private, so reflection reads it; getInt(null) works because the field
        // is static, and 2 is the value the click must store.
        Field source = GameAnalytics.class.getDeclaredField("sAppStartSource");
        source.setAccessible(true);
        assertEquals(2, source.getInt(null));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ClassicDelegateActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from an Application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
