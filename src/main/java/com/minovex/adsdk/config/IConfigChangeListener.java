package com.minovex.adsdk.config;

public interface IConfigChangeListener {
    /**
     * Called on any thread. appkey names the saved config; it is null when no config can be had.
     */
    void changeOnThread(boolean isConfigChange, String appkey);
}
