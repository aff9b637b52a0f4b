/*
 * init turns the saved config into one adapter per platform in sAdapters. Every adapter reports
 * back through sAdapterListener, which moves each report onto the main thread before onAdEvent
 * handles it. load opens a LoadRound in sRounds for the placement, asks each unit's adapter to
 * load and arms a timeout. onAdEvent feeds each load result to onUnitDone, which counts down the
 * round and fires the placement's IADListener. isValid and show take the first unit, in config
 * order, whose adapter says it holds a valid ad; before init or after reset there is no config, so
 * every placement looks unknown.
 */
package com.minovex.adsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.config.AdConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The mediation SDK's entry. The config (saved by AdConfig) names the platforms and each
 * placement's ad units; every unit is loaded and shown through its platform's adapter. State is
 * kept on the main thread.
 */
public class MinovexAd extends BaseMinovexAd {

    static final String TAG = "ADSDK_MinovexAd";
    /**
     * 30 * 1000 = 30000 ms, the time from load() until onADTimeOut if the round is still open.
     */
    static final long LOAD_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Posts work and load timeouts to the main thread, where the round state is handled.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile and read into a local before use, so the getters see either the whole config or
     * null even if reset runs meanwhile.
     */
    private static volatile JSONObject sConfig;
    /**
     * Keyed by Platform.name; init fills it and reset empties it, so a platform keeps its adapter
     * across repeated init calls.
     */
    private static final Map<String, MediationAdapter> sAdapters = new ConcurrentHashMap<>();
    private static final Map<String, IADListener> sListeners = new ConcurrentHashMap<>();
    /**
     * Holds at most one open round per placement; a present key means a load is still waiting for
     * answers.
     */
    private static final Map<String, LoadRound> sRounds = new HashMap<>();
    private static final Map<String, BannerSize> sBannerSizes = new HashMap<>();
    /**
     * Keyed "placementId/platform", the same key that show builds.
     */
    private static final Map<String, Integer> sLayoutResIds = new HashMap<>();
    private static IEventListener sEventListener;
    private static WeakReference<Activity> sMainActivity = new WeakReference<>(null);
    /**
     * Copied into every ad event bundle as install_time.
     */
    private static long sInstallTime;
    private static boolean sMute;

    /**
     * The loads of one load() call: the requests still running, and whether one has succeeded.
     */
    private static class LoadRound {
        /**
         * Request ids of units whose adapter load has not answered yet.
         */
        final Set<String> mPending = new HashSet<>();
        /**
         * True while load's loop is still starting units, so the round cannot end before every
         * unit has been started, even when each answers at once.
         */
        boolean mStarting = true;
        /**
         * Set at the first success, so onADLoaded fires at most once per round.
         */
        boolean mLoaded;
        /**
         * The last error seen; it is reported through onError only when no unit succeeded.
         */
        AdError mError = AdError.NoFill;
        /**
         * Kept so that the round's end and reset can cancel it.
         */
        Runnable mTimeout;
    }

    /**
     * Adapters may call this from any thread; runOnMain moves each event to the main thread, so
     * round state is only touched there.
     */
    private static final MediationAdapter.AdapterListener sAdapterListener = (adapter, event, adUnitId, requestAd, data) ->
            runOnMain(() -> onAdEvent(adapter, event, adUnitId, requestAd, data));

    /**
     * Creates and initialises the adapter of each platform in the config saved for appkey; a
     * platform that already has one keeps it. Fails when no config is saved for appkey.
     */
    public static void init(final Application application, final String appkey, final boolean isRelease,
                            final boolean isOnline, final IInitListener initListener, final IEventListener eventListener,
                            final boolean isConfigChange, final String loadStrategyMsg) {
        runOnMain(() -> {
            setContext(application);
            AdSdkConfig.isRelease = isRelease;
            AdSdkConfig.isOnline = isOnline;
            sEventListener = eventListener;
            LogUtil.i(TAG, "init() appkey = " + appkey + " isConfigChange = " + isConfigChange + " loadStrategy = " + loadStrategyMsg);
            JSONObject config = AdConfig.getConfig(application, appkey);
            if (config == null) {
                initListener.onError(AdError.AdLoadFail.extra("no ad config for appkey " + appkey));
                return;
            }
            sConfig = config;
            JSONArray platforms = config.optJSONArray("platforms");
            for (int i = 0; platforms != null && i < platforms.length(); i++) {
                JSONObject item = platforms.optJSONObject(i);
                Platform platform = Platform.of(item.optString("platform"));
                // Unknown platform names are skipped, and a platform already in sAdapters is not
                // initialised again until reset clears it.
                if (platform == null || sAdapters.containsKey(platform.name)) {
                    continue;
                }
                try {
                    // Needs a public no-argument constructor. A missing adapter class lands in the
                    // catch, so that platform's units later fail with "no adapter for".
                    MediationAdapter adapter = (MediationAdapter) Class.forName(platform.adapterClassName).newInstance();
                    adapter.setUp(application, sAdapterListener);
                    // The outcome of initSdk is only logged. init reports success below without
                    // waiting for it, and each platform gets an empty extras map.
                    adapter.initSdk(application, item.optString("appId"), new HashMap<>(), new IInitListener() {
                        @Override
                        public void onSuccess() {
                            LogUtil.i(TAG, "initSdk() success: " + platform.name);
                        }

                        @Override
                        public void onError(AdError error) {
                            LogUtil.w(TAG, "initSdk() " + platform.name + " error: " + error);
                        }
                    });
                    // The adapter is registered even if its initSdk later reports an error.
                    sAdapters.put(platform.name, adapter);
                } catch (ReflectiveOperationException e) {
                    LogUtil.e(TAG, "no adapter for " + platform.name + ": " + e);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("appkey", appkey);
            bundle.putBoolean("config_change", isConfigChange);
            bundle.putString("load_strategy", loadStrategyMsg);
            sendEvent("sdk_init", bundle);
            // Reached even when platforms is missing or every adapter failed.
            initListener.onSuccess();
        });
    }

    /**
     * Drops loaded and loading ads, the adapters and the config. The listeners and sizes stay.
     */
    public static void reset() {
        // Cancelling the timeouts first means no onADTimeOut arrives for the dropped rounds; their
        // listeners get no callback at all.
        runOnMain(() -> {
            LogUtil.i(TAG, "reset()");
            for (LoadRound round : sRounds.values()) {
                sHandler.removeCallbacks(round.mTimeout);
            }
            sRounds.clear();
            for (MediationAdapter adapter : sAdapters.values()) {
                adapter.destroyAll();
            }
            sAdapters.clear();
            // With no config, load reports an unknown placement and isValid is false until init
            // runs again.
            sConfig = null;
        });
    }

    public static void setMainActivity(Activity activity) {
        sMainActivity = new WeakReference<>(activity);
    }

    public static void setInstallTime(long installTime) {
        sInstallTime = installTime;
    }

    public static void setADListener(String placementId, IADListener listener) {
        sListeners.put(placementId, listener);
    }

    public static void setBannerSize(String placementId, BannerSize bannerSize) {
        sBannerSizes.put(placementId, bannerSize);
    }

    /**
     * The layout a platform's native ads of the placement are shown in.
     */
    public static void setLayoutResId(String placementId, String platform, int resId) {
        // This is the same placementId/platform key that show reads; show passes 0 when none is
        // set.
        sLayoutResIds.put(placementId + "/" + platform, resId);
    }

    /**
     * Loads every ad unit of the placement that holds no valid ad. The listener gets onADLoaded at
     * the first success, then onADGroupLoaded when all have answered, or onError when none
     * succeeded, or onADTimeOut when they have not answered in LOAD_TIMEOUT_MILLIS.
     */
    public static void load(final String placementId) {
        // Unlike init, load works on sRounds without runOnMain, so it belongs on the main thread,
        // where onUnitDone also changes sRounds.
        JSONArray units = getUnits(placementId);
        if (units == null) {
            // An unknown placement, or one with no units, fails at once without opening a round.
            getListener(placementId).onError(placementId, AdError.AdLoadFail.extra("unknown placement " + placementId));
            return;
        }
        // A second load while a round is open returns without any callback; the first round's
        // callbacks serve both.
        if (sRounds.containsKey(placementId)) {
            LogUtil.i(TAG, "load() already loading: " + placementId);
            return;
        }
        final LoadRound round = new LoadRound();
        sRounds.put(placementId, round);
        // The identity check makes a timeout do nothing if its round has already ended, even when
        // a newer round for the placement is open.
        round.mTimeout = () -> {
            if (sRounds.get(placementId) == round) {
                sRounds.remove(placementId);
                LogUtil.w(TAG, "load() timeout: " + placementId);
                getListener(placementId).onADTimeOut(placementId);
            }
        };
        sHandler.postDelayed(round.mTimeout, LOAD_TIMEOUT_MILLIS);
        // getPlacement is non-null here because getUnits found units in it.
        String adType = getPlacement(placementId).optString("adType");
        // HEIGHT_SMALL is used when no size was set for the placement.
        BannerSize bannerSize = sBannerSizes.containsKey(placementId) ? sBannerSizes.get(placementId) : BannerSize.HEIGHT_SMALL;
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            String adUnitId = unit.optString("adUnitId");
            MediationAdapter adapter = sAdapters.get(unit.optString("platform"));
            if (adapter == null) {
                // A unit without an adapter counts as an immediate failure, and a unit already
                // holding a valid ad counts as an immediate success; neither adds a pending
                // request.
                onUnitDone(placementId, null, AdError.AdLoadFail.extra("no adapter for " + unit.optString("platform")));
            } else if (adapter.isValid(adUnitId)) {
                onUnitDone(placementId, null, null);
            } else {
                RequestAd requestAd = new RequestAd(placementId);
                // The id is added before adapter.load, so an answer that arrives inline on the
                // main thread already finds it in mPending.
                round.mPending.add(requestAd.getRequestId());
                LogUtil.i(TAG, "load() " + placementId + " unit " + adUnitId + " on " + adapter.getPlatform());
                adapter.load(adUnitId, requestAd, adType, bannerSize);
            }
        }
        // Clearing mStarting before the final call lets that call end the round when nothing is
        // pending, without counting as a success. Example: with two units, one already valid and
        // one loading, the valid one fires onADLoaded during the loop. The pending one keeps the
        // round open, and its later success ends the round with onADGroupLoaded only.
        round.mStarting = false;
        onUnitDone(placementId, null, null);
    }

    /**
     * streamOnly and the page position do not change the answer.
     */
    public static boolean isValid(String placementId, boolean streamOnly, String pagePositionForStatistic) {
        return findValidUnit(placementId) != null;
    }

    public static void show(String placementId, String pagePositionForStatistic) {
        show(placementId, null, pagePositionForStatistic);
    }

    /**
     * Shows the first valid ad of the placement in the container (banner, native, splash) or on
     * its own screen (interstitial, rewarded); with none the listener gets onError.
     */
    public static void show(String placementId, ViewGroup container, String pagePositionForStatistic) {
        JSONObject unit = findValidUnit(placementId);
        if (unit == null) {
            getListener(placementId).onError(placementId, AdError.AdShowFail.extra("no valid ad for " + placementId));
            return;
        }
        String platform = unit.optString("platform");
        Integer styleId = sLayoutResIds.get(placementId + "/" + platform);
        LogUtil.i(TAG, "show() " + placementId + " unit " + unit.optString("adUnitId") + " page " + pagePositionForStatistic);
        // The adapter lookup is non-null because findValidUnit only returns units whose adapter
        // exists.
        sAdapters.get(platform).show(unit.optString("adUnitId"), getPlacement(placementId).optString("adType"),
                container, styleId == null ? 0 : styleId);
    }

    /**
     * Destroys the ads shown for the placement (a banner).
     */
    public static void close(String placementId) {
        JSONArray units = getUnits(placementId);
        for (int i = 0; units != null && i < units.length(); i++) {
            // Every unit's adapter is asked to close, not only the one that was shown.
            MediationAdapter adapter = sAdapters.get(units.optJSONObject(i).optString("platform"));
            if (adapter != null) {
                adapter.close(units.optJSONObject(i).optString("adUnitId"));
            }
        }
    }

    public static void muteAd(boolean isMute) {
        // Only recorded here; onAdEvent reports it as mute in each ad event bundle.
        sMute = isMute;
        LogUtil.i(TAG, "muteAd() " + isMute);
    }

    public static void pause() {
        LogUtil.i(TAG, "pause()");
        sendEvent("sdk_pause", new Bundle());
    }

    public static void resume() {
        LogUtil.i(TAG, "resume()");
        sendEvent("sdk_resume", new Bundle());
    }

    public static String getConfigName() {
        JSONObject config = sConfig;
        return config == null ? "" : config.optString("name");
    }

    public static String getConfigVersion() {
        JSONObject config = sConfig;
        return config == null ? "" : config.optString("version");
    }

    private static void onAdEvent(MediationAdapter adapter, String event, String adUnitId, RequestAd requestAd, Object data) {
        // Events without a RequestAd still go to the event listener, with empty placement and
        // request ids, but they reach no IADListener.
        String placementId = requestAd == null ? "" : requestAd.getPlacementId();
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putString("adunit_id", adUnitId);
        bundle.putString("platform", adapter.getPlatform());
        bundle.putString("platform_version", adapter.getPlatformVersion());
        bundle.putString("request_id", requestAd == null ? "" : requestAd.getRequestId());
        if (data != null) {
            bundle.putString("data", String.valueOf(data));
        }
        bundle.putLong("install_time", sInstallTime);
        bundle.putBoolean("mute", sMute);
        sendEvent(event, bundle);
        if (requestAd == null) {
            return;
        }
        IADListener listener = getListener(placementId);
        // data is an AdError for the fail events and a Boolean for the show events; the casts
        // depend on adapters sending those types.
        switch (event) {
            case "ad_load_success":
                onUnitDone(placementId, requestAd.getRequestId(), null);
                break;
            case "ad_load_fail":
                onUnitDone(placementId, requestAd.getRequestId(), (AdError) data);
                break;
            case "ad_call_show":
            case "ad_show":
                // ad_call_show and ad_show both reach onADShow, and only when data is true.
                if ((Boolean) data) {
                    listener.onADShow(placementId);
                }
                break;
            case "ad_show_fail":
                listener.onError(placementId, (AdError) data);
                break;
            case "ad_click":
                listener.onADClick(placementId);
                break;
            case "ad_close":
                listener.onADClose(placementId);
                break;
            default:
        }
    }

    /**
     * requestId null stands for a unit that was done at once (a valid ad, or no adapter), or for
     * the end of load()'s loop. A request of an ended round is ignored.
     */
    private static void onUnitDone(String placementId, String requestId, AdError error) {
        LoadRound round = sRounds.get(placementId);
        // mPending.remove returns false for an id this round never held, so late answers after a
        // timeout, or from an earlier round, are dropped.
        if (round == null || (requestId != null && !round.mPending.remove(requestId))) {
            return;
        }
        if (error != null) {
            LogUtil.w(TAG, "load error " + placementId + ": " + error);
            // A later error overwrites an earlier one, so onError carries the last failure.
            // Example: if units on two platforms both have no adapter, onError gets the second
            // platform's message.
            round.mError = error;
        } else if (!round.mLoaded && (requestId != null || round.mStarting)) {
            round.mLoaded = true;
            getListener(placementId).onADLoaded(placementId);
        }
        // The round ends once nothing is pending and the loop is done; cancelling the timeout
        // stops onADTimeOut from following.
        if (round.mPending.isEmpty() && !round.mStarting) {
            sRounds.remove(placementId);
            sHandler.removeCallbacks(round.mTimeout);
            if (round.mLoaded) {
                getListener(placementId).onADGroupLoaded(placementId);
            } else {
                getListener(placementId).onError(placementId, round.mError);
            }
        }
    }

    /**
     * Config order is the priority: the first unit whose adapter exists and reports a valid ad
     * wins.
     */
    private static JSONObject findValidUnit(String placementId) {
        JSONArray units = getUnits(placementId);
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            MediationAdapter adapter = sAdapters.get(unit.optString("platform"));
            if (adapter != null && adapter.isValid(unit.optString("adUnitId"))) {
                return unit;
            }
        }
        return null;
    }

    private static JSONObject getPlacement(String placementId) {
        JSONObject config = sConfig;
        JSONArray placements = config == null ? null : config.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++) {
            // If the config repeats a placement id, the first matching placement is used.
            if (placements.optJSONObject(i).optString("placementId").equals(placementId)) {
                return placements.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Null for a placement the config does not have, or one with no units.
     */
    private static JSONArray getUnits(String placementId) {
        JSONObject placement = getPlacement(placementId);
        JSONArray units = placement == null ? null : placement.optJSONArray("units");
        // An empty units array is treated like a missing placement.
        return units == null || units.length() == 0 ? null : units;
    }

    private static IADListener getListener(String placementId) {
        IADListener listener = sListeners.get(placementId);
        // A fresh IADListener replaces a missing one, so callers never get null.
        return listener != null ? listener : new IADListener();
    }

    private static void sendEvent(String key, Bundle bundle) {
        // Events are dropped while no event listener is set, as before init.
        if (sEventListener != null) {
            sEventListener.sendEvent(key, bundle);
        }
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the work runs inline, before the caller returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sHandler.post(runnable);
        }
    }
}
