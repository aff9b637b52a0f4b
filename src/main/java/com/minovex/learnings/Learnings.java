/*
 * Holds process-wide static settings: the app id and application context from initializeSdk, plus
 * a luid, a gaid and a debug flag, each set by its own setter. The strings start empty and the
 * context stays null until initializeSdk runs.
 */
package com.minovex.learnings;

import android.content.Context;

public class Learnings {

    public static boolean sIsDebug = false;
    public static String sAppId = "";
    public static String sLuid = "";
    public static String sGaid ="";
    public static Context sBaseAppContext;

    public static final int VERSION_CODE = 20002;

    public static void initializeSdk(Context context,
                                        String appId) {
        // Only the application context is stored, so passing an Activity does not keep that
        // Activity alive in this static field.
        sBaseAppContext = context.getApplicationContext();
        sAppId = appId;
    }

    public static void setLuid(String luid) {
        sLuid = luid;
    }

    public static void setGaid(String gaid) {
        sGaid = gaid;
    }

    public static void setDebug(boolean isDebug) {
        sIsDebug = isDebug;
    }
}
