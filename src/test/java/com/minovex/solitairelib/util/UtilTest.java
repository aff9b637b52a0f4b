/*
 * Tests the device helpers. CommonUtil reads mute from the music stream volume and the debug flag
 * from application meta-data. AAIDUtils sends an id to Unity, and NotchUtils sets the cutout mode
 * and reports no notch on Robolectric's default display. A nested SystemPropertyReader reads an
 * int system property.
 */
package com.minovex.solitairelib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager;


import com.minovex.solitairelib.ClassicDelegateActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void audioMuteFollowsTheMusicStreamVolume() {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Volume 0 on the music stream counts as mute; volume 3 does not.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertTrue(CommonUtil.isAudioMute(mApp));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        assertFalse(CommonUtil.isAudioMute(mApp));
    }

    @Test
    public void debugBuildComesFromTheManifestMetaData() throws Exception {
        assertFalse(CommonUtil.isDebugBuild(mApp));
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
        // Meta-data is absent by default, so the flag reads false; reinstalling the package with
        // "application_debug_build" set to true turns it on.
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("application_debug_build", true);
        Shadows.shadowOf(mApp.getPackageManager()).installPackage(info);
        assertTrue(CommonUtil.isDebugBuild(mApp));
        assertNotNull(CommonUtil.getFirebaseCrashInstanceSafety());
    }

    @Test
    public void requestAaidSendsTheSameIdToUnityEveryTime() throws Exception {
        // sentMessages is static and shared across tests, so it is cleared before counting.
        UnityPlayer.sentMessages.clear();
        AAIDUtils.requestAAID(mApp);
        AAIDUtils.requestAAID(mApp);
        // The ids arrive asynchronously; this polls up to 100 times at 20 ms, about two seconds,
        // for both messages.
        for (int i = 0; i < 100 && UnityPlayer.sentMessages.size() < 2; i++) {
            Thread.sleep(20);
        }
        List<String> sent = new ArrayList<>(UnityPlayer.sentMessages);
        assertEquals(2, sent.size());
        // Each message is IDFACallback with a 36-character id of lowercase hex digits and dashes,
        // and both calls send the same one.
        assertTrue(sent.get(0).matches("AndroidCallback\\.IDFACallback\\([0-9a-f-]{36}\\)"));
        assertEquals(sent.get(0), sent.get(1));
    }

    @Test
    public void cutoutModeAndNotchWithoutACutout() {
        ClassicDelegateActivity activity = Robolectric.buildActivity(ClassicDelegateActivity.class).setup().get();
        assertFalse(NotchUtils.isNotchScreen(activity));
        // Setting the cutout mode does not make the screen count as notched, and every safe-area
        // side and the status-bar height read 0.
        NotchUtils.initDisCutout(activity);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertFalse(NotchUtils.isNotchScreen(activity));
        assertEquals(0, NotchUtils.getSafeArea(0, activity));
        assertEquals(0, NotchUtils.getSafeArea(7, activity));
        assertEquals(0f, NotchUtils.getStateBarHeight(activity), 0f);
    }

    @Test
    public void vendorNotchProbeReadsTheIntProperty() throws Exception {
        ShadowSystemProperties.override("ro.miui.notch", "1");
        // The nested class is not visible here, so it is looked up by its binary name and called
        // reflectively; with the property overridden to "1", it reads 1 rather than the default 0.
        Class<?> reader = Class.forName(NotchUtils.class.getName() + "$SystemPropertyReader");
        assertEquals(1, (int) ReflectionHelpers.callStaticMethod(reader, "getSystemProperty",
                ReflectionHelpers.ClassParameter.from(String.class, "ro.miui.notch"),
                ReflectionHelpers.ClassParameter.from(int.class, 0)));
    }
}
