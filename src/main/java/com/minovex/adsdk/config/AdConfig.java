package com.minovex.adsdk.config;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.minovex.adsdk.common.SharedPreferencesUtils;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.network.AdApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the ad config (one JSON document: appkey, name, version, platforms, placements), saves it
 * under its appkey and tells the change listeners which appkey to start from.
 */
public class AdConfig {

    static final String TAG = "ADSDK_AdConfig";
    private static final String CONFIG_KEY = "adsdk_config_";
    private static final String APPKEY_KEY = "adsdk_config_appkey";

    private final Context mContext;
    private AdApi mAdApi;
    private int mLoadStrategy;
    private ISendConfigEventListener mSendConfigEventListener;
    private String mLocalConfigPath;
    private boolean mForceLocalAdConfig;
    private final List<IConfigChangeListener> mChangeListeners = new CopyOnWriteArrayList<>();

    private AdConfig(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The config saved under appkey, or null.
     */
    public static JSONObject getConfig(Context context, String appkey) {
        try {
            return new JSONObject(SharedPreferencesUtils.getString(context, CONFIG_KEY + appkey, ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public void addConfigChangeListener(IConfigChangeListener listener) {
        mChangeListeners.add(listener);
    }

    /**
     * Starts from the saved config, or else the local one, reported as unchanged; then the server's
     * config is reported as changed when it differs. Under load strategy 4 nothing is reported
     * before the server answers, and the config it starts from is reported as changed. With
     * forceLocalAdConfig the local config takes the server's place. With no config at all the
     * listeners get a null appkey.
     */
    public void request(Context context) {
        String saved = savedConfig();
        final String start = mForceLocalAdConfig ? "" : (TextUtils.isEmpty(saved) ? readLocalConfig() : saved);
        final boolean started = !TextUtils.isEmpty(start) && mLoadStrategy != 4;
        if (started) {
            report(start, false);
        }
        if (mForceLocalAdConfig) {
            onFetched(start, started, readLocalConfig());
        } else {
            mAdApi.requestConfig(json -> onFetched(start, started, json));
        }
    }

    /**
     * Fetches the config again, with the campaign the AdApi was built with, and saves it.
     */
    public void requestForCampaignId() {
        final String saved = savedConfig();
        mAdApi.requestConfig(json -> onFetched(saved, true, json));
    }

    /**
     * The config saved under the last appkey reported, or "".
     */
    private String savedConfig() {
        return SharedPreferencesUtils.getString(mContext, CONFIG_KEY + SharedPreferencesUtils.getString(mContext, APPKEY_KEY, ""), "");
    }

    private void onFetched(String start, boolean started, String json) {
        if (!TextUtils.isEmpty(json) && !json.equals(start) && appkeyOf(json) != null) {
            report(json, true);
        } else if (!started) {
            report(start, true);
        }
    }

    private void report(String json, boolean isConfigChange) {
        String appkey = appkeyOf(json);
        Bundle bundle = new Bundle();
        bundle.putString("appkey", appkey);
        bundle.putBoolean("config_change", isConfigChange);
        if (appkey != null) {
            SharedPreferencesUtils.setString(mContext, CONFIG_KEY + appkey, json);
            SharedPreferencesUtils.setString(mContext, APPKEY_KEY, appkey);
        }
        LogUtil.i(TAG, "config appkey = " + appkey + " isConfigChange = " + isConfigChange);
        if (mSendConfigEventListener != null) {
            mSendConfigEventListener.sendEvent(appkey == null ? "adsdk_config_fail" : "adsdk_config", bundle);
        }
        for (IConfigChangeListener listener : mChangeListeners) {
            listener.changeOnThread(isConfigChange, appkey);
        }
    }

    private static String appkeyOf(String json) {
        try {
            return new JSONObject(json).getString("appkey");
        } catch (JSONException e) {
            return null;
        }
    }

    private String readLocalConfig() {
        if (TextUtils.isEmpty(mLocalConfigPath)) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(new File(mLocalConfigPath).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.w(TAG, "readLocalConfig() " + mLocalConfigPath + ": " + e);
            return "";
        }
    }

    public static class Builder {
        private final AdConfig mAdConfig;

        public Builder(Context context) {
            mAdConfig = new AdConfig(context);
        }

        public Builder setAdApi(AdApi adApi) {
            mAdConfig.mAdApi = adApi;
            return this;
        }

        public Builder setLoadStrategy(int loadStrategy) {
            mAdConfig.mLoadStrategy = loadStrategy;
            return this;
        }

        public Builder setSendConfigEventListener(ISendConfigEventListener listener) {
            mAdConfig.mSendConfigEventListener = listener;
            return this;
        }

        public Builder setLocalConfigPath(String localConfigPath) {
            mAdConfig.mLocalConfigPath = localConfigPath;
            return this;
        }

        public Builder forceLocalAdConfig() {
            mAdConfig.mForceLocalAdConfig = true;
            return this;
        }

        public AdConfig build() {
            return mAdConfig;
        }
    }
}
