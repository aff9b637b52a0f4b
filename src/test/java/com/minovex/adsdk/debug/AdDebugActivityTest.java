/*
 * Exercises AdDebugActivity, whose switches override AdSdkConfig flags through the
 * minovex_adconfig preferences, and AdLogActivity, which shows and saves the kept log. setUp
 * clears those preferences and resets the static flags to isDebug false, isRelease true and
 * isOnline true, so each test starts from the code's values. The second test turns on log to txt,
 * checks that only lines logged after that are shown, and checks that the download button writes
 * the same text to minovex_ad_log.txt.
 */
package com.minovex.adsdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.minovex.adsdk.AdSdkConfig;
import com.minovex.adsdk.R;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.SharedPreferencesUtils;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.learnings.TestAdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdDebugActivityTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Overrides persist in these preferences, so ones left by another test would win over the
        // flag values set below.
        SharedPreferencesUtils.getPreferences(mApp, "minovex_adconfig").edit().clear().commit();
        BaseMinovexAd.setContext(mApp);
        AdSdkConfig.isDebug = false;
        AdSdkConfig.isRelease = true;
        AdSdkConfig.isOnline = true;
    }

    /**
     * "1" and "0" win over the code's values, and delete puts the code's values back.
     */
    @Test
    public void switchesOverrideTheCodeValuesUntilDeleted() {
        AdDebugActivity activity = Robolectric.buildActivity(AdDebugActivity.class).setup().get();
        // With debug off in code and no override, logs are off; once the debug switch is on,
        // isShowLog is true as well.
        assertFalse(BaseMinovexAd.isShowLog());
        activity.findViewById(R.id.debug_sw).performClick();
        // After two clicks isOnline reads false although the code value is true, and the label
        // shows the overridden value.
        activity.findViewById(R.id.onlone_sw).performClick();
        activity.findViewById(R.id.onlone_sw).performClick();
        assertTrue(BaseMinovexAd.isDebug());
        assertTrue(BaseMinovexAd.isShowLog());
        assertFalse(BaseMinovexAd.isOnline());
        assertEquals("更改后 isOnline：false", ((TextView) activity.findViewById(R.id.online_setting_tv)).getText().toString());

        // The code value changes after the screen is built; clicking release still yields true,
        // the switch's override, not the new code value false.
        AdSdkConfig.isRelease = false;
        activity.findViewById(R.id.release_sw).performClick();
        assertTrue(BaseMinovexAd.isRelease());

        // Delete drops every override: each getter returns the current code value, including
        // isRelease, now false, and the switch and label show it.
        activity.findViewById(R.id.delete_btn).performClick();
        assertFalse(BaseMinovexAd.isDebug());
        assertTrue(BaseMinovexAd.isOnline());
        assertFalse(BaseMinovexAd.isRelease());
        assertFalse(((Switch) activity.findViewById(R.id.debug_sw)).isChecked());
        assertEquals("当前未更改，代码中 isDebug：false", ((TextView) activity.findViewById(R.id.debug_setting_tv)).getText().toString());
    }

    @Test
    public void logToTxtKeepsTheLogForTheLogScreen() throws Exception {
        AdDebugActivity activity = Robolectric.buildActivity(AdDebugActivity.class).setup().get();
        // This line is logged before log to txt is on, so it must not appear on the log screen.
        LogUtil.i("ADSDK_Test", "before log to txt");
        // The log button stays hidden until the log switch is on.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.log_btn).getVisibility());
        activity.findViewById(R.id.log_sw).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.log_btn).getVisibility());
        LogUtil.i("ADSDK_Test", "kept line");

        activity.findViewById(R.id.log_btn).performClick();
        // The button starts AdLogActivity; the recorded intent is replayed to build that activity.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        AdLogActivity log = Robolectric.buildActivity(AdLogActivity.class, intent).setup().get();
        String shown = ((TextView) log.findViewById(R.id.log_tv)).getText().toString();
        assertTrue(shown, shown.contains("I/ADSDK_Test: kept line"));
        assertFalse(shown.contains("before log to txt"));

        log.findViewById(R.id.download_tv).performClick();
        File file = new File(log.getExternalFilesDir("").getPath() + "/minovex_ad_log.txt");
        // await polls until the label shows the file's path, which marks the write as finished.
        TestAdServer.await(() -> ((TextView) log.findViewById(R.id.log_file_tv)).getText().toString().contains(file.getAbsolutePath()));
        // The file holds exactly the text shown on screen.
        assertEquals(shown, new String(Files.readAllBytes(file.toPath())));
    }
}
