/*
 * Holds one process-wide luid string, kept in memory and mirrored to the minovex_adconfig
 * preferences under adsdk_luid. setLuid ignores empty values and otherwise writes both copies.
 * getLuid prefers the memory copy and falls back to the stored one, returning an empty string when
 * memory is empty and no context is given.
 */
package com.minovex.adsdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.minovex.adsdk.common.util.LogUtil;

public class AdLuid {

    static final String TAG = "ADSDK_AdLuid";
    static final String LUID_KEY = "adsdk_luid";

    private volatile String luid = "";
    private static AdLuid instance;

    public static AdLuid getInstance(){
        if(instance == null){
            synchronized (AdLuid.class) {
                if (instance == null) {
                    instance = new AdLuid();
                }
            }
        }
        return instance;
    }

    public void setLuid(Context context, String luid){
        if (TextUtils.isEmpty(luid)){
            return;
        }
        LogUtil.i(TAG, "setLuid() luid = " + luid);
        this.luid = luid;
        SharedPreferencesUtils.setString(context, LUID_KEY, this.luid);
    }

    public String getLuid(Context context){
        if (!TextUtils.isEmpty(luid)){
            return luid;
        }
        if (context == null) {
            return "";
        }
        LogUtil.i(TAG, "getLuid() from sp");
        // The stored value is not cached back into the field, so each call before setLuid reads
        // preferences again.
        return SharedPreferencesUtils.getString(context, LUID_KEY, "");
    }
}
