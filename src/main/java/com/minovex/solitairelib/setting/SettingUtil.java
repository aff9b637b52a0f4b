/*
 * Keeps the activity passed to onCreate in a static field and uses it to launch the system
 * wireless settings screen. onCreate must run first; until then openNetworkSetting returns without
 * doing anything.
 */
package com.minovex.solitairelib.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.minovex.solitairelib.ClassicDelegateActivity;

public class SettingUtil {
    @SuppressLint("StaticFieldLeak")
    private static Activity classicActivity;

    public static void onCreate(ClassicDelegateActivity classicDelegateActivity) {
        classicActivity = classicDelegateActivity;
    }

    public static void openNetworkSetting() {
        if (classicActivity == null) {
            return;
        }

        Intent it = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        classicActivity.startActivity(it);
    }
}
