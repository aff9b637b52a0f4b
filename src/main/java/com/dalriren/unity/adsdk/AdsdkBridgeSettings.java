/*
 * Keeps each setting as one private static field with a default, read and written only through a
 * matching static getter and setter. Values live for the process and are shared by every caller. A
 * setter simply replaces the value with no checks, so null or out-of-range values pass through
 * unchanged. Nothing is persisted, so a new process starts from these defaults again.
 */
package com.dalriren.unity.adsdk;

/**
 * The settings the game's scripts set before AdsdkBridge.init, read when the bridge builds the
 * config and starts the SDK.
 */
@SuppressWarnings("unused")//Reflective calls
public class AdsdkBridgeSettings {

    /**
     * Zero until a caller sets another value; no range is enforced here.
     */
    private static int loadStrategy = 0;
    private static String loadStrategyMsg = "";
    private static boolean debug = false;
    /**
     * Starts true, unlike debug and useV3, so a caller that never sets it reads true.
     */
    private static boolean online = true;
    /**
     * EventBroadcast.sendEventTraditional passes this as the target object name of
     * UnitySendMessage; it stays empty until set.
     */
    private static String initListenerCallback = "";
    /**
     * Held as a long and zero until set.
     */
    private static long installTime = 0;
    private static String packageName = "";
    private static String productionId = "";
    private static String groupId = "";
    private static boolean useV3 = false;
    private static String campaignId = "";
    private static String mediaSource = "";
    private static String localConfigPath = "";
    private static boolean forceLocalAdConfig = false;

    public static int getLoadStrategy() {
        return loadStrategy;
    }

    /**
     * The int is stored as given; loadStrategyMsg is a separate field and is never derived from
     * it.
     */
    public static void setLoadStrategy(int value) {
        loadStrategy = value;
    }

    public static String getLoadStrategyMsg() {
        return loadStrategyMsg;
    }

    public static void setLoadStrategyMsg(String value) {
        loadStrategyMsg = value;
    }

    public static boolean getDebug() {
        return debug;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static boolean getOnline() {
        return online;
    }

    public static void setOnline(boolean value) {
        online = value;
    }

    public static String getInitListenerCallback() {
        return initListenerCallback;
    }

    public static void setInitListenerCallback(String value) {
        initListenerCallback = value;
    }

    public static long getInstallTime() {
        return installTime;
    }

    public static void setInstallTime(long value) {
        installTime = value;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void setPackageName(String value) {
        packageName = value;
    }

    public static String getProductionId() {
        return productionId;
    }

    public static void setProductionId(String value) {
        productionId = value;
    }

    public static String getGroupId() {
        return groupId;
    }

    public static void setGroupId(String value) {
        groupId = value;
    }

    public static boolean getUseV3() {
        return useV3;
    }

    public static void setUseV3(boolean value) {
        useV3 = value;
    }

    public static String getCampaignId() {
        return campaignId;
    }

    public static void setCampaignId(String value) {
        campaignId = value;
    }

    public static String getMediaSource() {
        return mediaSource;
    }

    public static void setMediaSource(String value) {
        mediaSource = value;
    }

    public static String getLocalConfigPath() {
        return localConfigPath;
    }

    public static void setLocalConfigPath(String value) {
        localConfigPath = value;
    }

    public static boolean getForceLocalAdConfig() {
        return forceLocalAdConfig;
    }

    public static void setForceLocalAdConfig(boolean value) {
        forceLocalAdConfig = value;
    }
}
