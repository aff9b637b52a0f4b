/*
 * Static helpers that read the app's manifest metadata, fetch the crash reporter instance, check
 * the music stream volume and read a debug flag. The metadata and crash reporter lookups catch
 * exceptions and return null instead. isDebugBuild builds on getMetaData and treats missing
 * metadata as not a debug build.
 */
package com.minovex.solitairelib.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CommonUtil {
    private static final String APP_DEBUG_BUILD_KEY = "application_debug_build";

    @Nullable
    public static Bundle getMetaData(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.metaData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static FirebaseCrashlytics getFirebaseCrashInstanceSafety() {
        FirebaseCrashlytics crashlytics = null;
        try {
            crashlytics = FirebaseCrashlytics.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crashlytics;
    }


    public static boolean isAudioMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the music stream is checked, so a music volume of 0 counts as muted whatever the
        // other streams are set to.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
    }


    public static boolean isDebugBuild(Context context) {
        Bundle metaData = CommonUtil.getMetaData(context);
        if (metaData == null) {
            return false;
        }
        // getBoolean returns false when the key is absent, so a manifest without this entry reads
        // as not a debug build.
        return metaData.getBoolean(APP_DEBUG_BUILD_KEY);
    }
}
