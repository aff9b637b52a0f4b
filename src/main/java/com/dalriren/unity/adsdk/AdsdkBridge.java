/*
 * Exposes an ad SDK to a Unity game through static methods that the C# side calls by name, and
 * reports results back through UnitySendMessage, addressed to game-object names the caller passes
 * in. init builds an AdConfig from AdsdkBridgeSettings and requests it, but SDK initialization
 * only runs inside the config-change callback, so init returning does not mean the SDK is ready;
 * OnInitSuccess or OnInitError reports that. Most calls hop to the Android UI thread through
 * RunOnUiThread, while the getters, setBannerSize, setADListener and IsValidSync run on the
 * caller's thread. Banner sizes chosen in setBannerSize are kept per placement in a shared map
 * that showBanner and getBannerHeightPixel read, and one banner container is added to the activity
 * on first show and reused afterwards.
 */
package com.dalriren.unity.adsdk;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.minovex.adsdk.MinovexAd;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.IADListener;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.config.AdConfig;
import com.minovex.adsdk.config.IConfigChangeListener;
import com.minovex.adsdk.config.ISendConfigEventListener;
import com.minovex.adsdk.network.AdApi;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")//Reflective calls
public class AdsdkBridge {

    /**
     * Placement id to chosen banner size; concurrent because setBannerSize writes on the caller's
     * thread while showBanner reads on the UI thread.
     */
    private static Map<String, BannerSize> bannerSizeMap = new ConcurrentHashMap<>();
    /**
     * Lazily created banner container, touched only inside UI-thread runnables; once set it is
     * never recreated.
     */
    private static ViewGroup bannerViewGroup;
    /**
     * Set by sendTestEvents type 1 and cleared by type 0; when true, SDK events skip the broadcast
     * path and use the traditional sender.
     */
    private static boolean forceSendMessage = false;

    /**
     * Each call builds a fresh AdConfig and registers a new change listener on it before
     * requesting, so the listener is in place when the first callback can arrive.
     */
    public static void init() {

        RunOnUiThread(new Runnable() {
            @Override
            public void run() {

                AdConfig config = getAdConfig();
                config.addConfigChangeListener(new IConfigChangeListener() {
                    @Override
                    public void changeOnThread(boolean isConfigChange, String appkey) {
                        // With load strategy 4, a callback that reports no config change is
                        // ignored entirely, so the SDK is initialized only on real changes.
                        if (AdsdkBridgeSettings.getLoadStrategy() == 4) {
                            if (!isConfigChange) {
                                return;
                            }
                        }

                        // For other strategies, a callback without a config change first resets
                        // the SDK, so the following init starts from a clean state instead of
                        // stacking on the previous one.
                        if (!isConfigChange)
                            MinovexAd.reset();

                        // Passes the negated debug setting, the isConfigChange flag and the
                        // strategy message straight through; the main activity is only attached
                        // after success.
                        MinovexAd.init(UnityPlayer.currentActivity.getApplication(), appkey, !AdsdkBridgeSettings.getDebug(), AdsdkBridgeSettings.getOnline(), new IInitListener() {
                            @Override
                            public void onSuccess() {
                                MinovexAd.setMainActivity(UnityPlayer.currentActivity);
                                UnityPlayer.UnitySendMessage(AdsdkBridgeSettings.getInitListenerCallback(),
                                        "OnInitSuccess", "");

                                // The install time is handed over after the main activity is set
                                // and after Unity has already been told about success.
                                MinovexAd.setInstallTime(AdsdkBridgeSettings.getInstallTime());
                            }

                            @Override
                            public void onError(AdError error) {
                                UnityPlayer.UnitySendMessage(AdsdkBridgeSettings.getInitListenerCallback(),
                                        "OnInitError", error.toString());
                            }
                        }, new IEventListener() {
                            @Override
                            public void sendEvent(String key, Bundle bundle) {
                                // Events go to the broadcast path only when the current activity
                                // has a registered listener and the test flag is off; otherwise
                                // they fall back to the traditional sender.
                                if (EventBroadcast.hasListener(UnityPlayer.currentActivity) && !forceSendMessage) {
                                    EventBroadcast.sendEvent(UnityPlayer.currentActivity, key, bundle);
                                } else {
                                    EventBroadcast.sendEventTraditional(key, bundle);
                                }
                            }
                        }, isConfigChange, AdsdkBridgeSettings.getLoadStrategyMsg());
                    }
                });

                config.request(UnityPlayer.currentActivity);
            }
        });
    }

    /**
     * Runs on the caller's thread and replaces any listener the SDK holds for this placement; each
     * forwarded event uses the callback method name (for example OnADShow) with the placement id
     * as the message.
     */
    public static void setADListener(final String placementId, final String adEventCallback) {
        MinovexAd.setADListener(placementId, new IADListener() {
            @Override
            public void onADLoaded(String placementId) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADLoaded", placementId);
                // The Unity message is sent before the base handler runs, so Unity hears about the
                // event even if the base implementation does more work.
                super.onADLoaded(placementId);
            }

            @Override
            public void onADShow(String placementId) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADShow", placementId);
                super.onADShow(placementId);
            }

            @Override
            public void onADClose(String placementId) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADClose", placementId);
                super.onADClose(placementId);
            }

            @Override
            public void onADClick(String placementId) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADClick", placementId);
                super.onADClick(placementId);
            }

            @Override
            public void onError(String placementId, AdError error) {

            }

            @Override
            public void onADTimeOut(String placementId) {
                super.onADTimeOut(placementId);
            }

            @Override
            public void onRewardedVideoCompleted(String placementId) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnRewardedVideoCompleted", placementId);
                super.onRewardedVideoCompleted(placementId);
            }

            @Override
            public void onADGroupLoaded(String placementId) {
                UnityPlayer.UnitySendMessage(adEventCallback, "OnADGroupLoaded", placementId);
                super.onADGroupLoaded(placementId);
            }
        });
    }

    public static void load(final String placementId) {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinovexAd.load(placementId);
            }
        });
    }

    /**
     * Stores the mapped size both in the SDK and in the local map, so getBannerHeightPixel and
     * later showBanner calls see the same value.
     */
    public static void setBannerSize(final String placementId, int bannerHeight) {
        MinovexAd.setBannerSize(placementId, getBannerSize(bannerHeight));
        bannerSizeMap.put(placementId, getBannerSize(bannerHeight));
    }

    /**
     * Returns 0 for placements never passed to setBannerSize; otherwise the truncated pixel height
     * of the stored size.
     */
    public static float getBannerHeightPixel(String placementId) {
        if (bannerSizeMap.containsKey(placementId)) {
            return getBannerPixelHeight(bannerSizeMap.get(placementId));
        }
        return 0;
    }

    public static void show(final String placementId, final String pagePositionForStatistic) {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinovexAd.show(placementId, pagePositionForStatistic);
            }
        });
    }

    public static void reset() {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinovexAd.reset();
            }
        });
    }

    public static void pause() {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinovexAd.pause();
            }
        });
    }

    public static void resume() {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinovexAd.resume();
            }
        });
    }

    public static String getConfigName() {
        return MinovexAd.getConfigName();
    }

    public static String getConfigVersion() {
        return MinovexAd.getConfigVersion();
    }

    /**
     * If no size was stored, the small size is used. The size and layout are reapplied on every
     * show, but position, offset and safe-area settings only take effect on the first call, when
     * the container is created.
     */
    public static void showBanner(final String placementId, final int position, final int yOffset,
                                  final String pagePositionForStatistic, final boolean isSafeAreaRelation) {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                BannerSize targetBannerSize = BannerSize.HEIGHT_SMALL;
                if (bannerSizeMap.containsKey(placementId)) {
                    targetBannerSize = bannerSizeMap.get(placementId);
                }
                MinovexAd.setBannerSize(placementId, targetBannerSize);

                // Only the 60-height size gets the 60 template; every other size uses the default
                // native template.
                int resId = targetBannerSize == BannerSize.HEIGHT_SMALL_60 ? R.layout.ad_admob_native_banner_template_60 : R.layout.ad_admob_native_banner_template;
                MinovexAd.setLayoutResId(placementId, "admob", resId);

                if (bannerViewGroup == null) {
                    bannerViewGroup = createBannerView(targetBannerSize, position, yOffset, isSafeAreaRelation);
                }
                // Visibility is restored here because hideBanner only makes the shared container
                // invisible rather than removing it.
                bannerViewGroup.setVisibility(View.VISIBLE);
                MinovexAd.show(placementId, bannerViewGroup, pagePositionForStatistic);
            }
        });
    }

    /**
     * Closes the placement in the SDK but keeps the container attached, leaving it in place for
     * the next showBanner.
     */
    public static void hideBanner(final String placementId) {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinovexAd.close(placementId);
                if (bannerViewGroup != null) {
                    bannerViewGroup.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Builds wrap-width, fixed-height layout params and attaches the inflated banner layout on top
     * of the activity's content.
     */
    private static ViewGroup createBannerView(BannerSize bSize, int location, int yOffset, boolean isSafeAreaRelation) {

        Activity activity = UnityPlayer.currentActivity;
        FrameLayout.LayoutParams rootViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getBannerPixelHeight(bSize));


        // The cutout inset is added to the caller's offset: with yOffset 20 and a bottom safe
        // inset of 80, a bottom banner gets a bottomMargin of 100.
        if (isSafeAreaRelation) {
            int safeHeight = getSafeArea(location == 0, activity);
            yOffset = yOffset + safeHeight;
        }

        // 1: top 0:bottom
        if (location == 0) {
            // Location 0 anchors to the bottom; any other value, not just 1, anchors to the top.
            rootViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            rootViewLayoutParams.bottomMargin = yOffset;
        } else {
            rootViewLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            rootViewLayoutParams.topMargin = yOffset;
        }

        View rootView = LayoutInflater.from(activity).inflate(R.layout.ad_banner_layout, null);
        activity.addContentView(rootView, rootViewLayoutParams);
        return (ViewGroup) rootView;
    }

    /**
     * Returns the cutout safe inset for the requested edge, or 0 when the activity, window, insets
     * or cutout is missing, when running below Android P, or when anything is thrown.
     */
    private static int getSafeArea(boolean isBottom, Activity activity) {
        if (activity == null) return 0;
        int realHeight = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //刘海屏全面屏
                Window window = activity.getWindow();
                if (window != null) {
                    // Root window insets are only available once the decor view is attached, so an
                    // early call may see null and fall back to 0.
                    WindowInsets rootWindowInsets = window.getDecorView().getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
                        if (displayCutout != null) {
                            //全面屏底部小黑条高度
                            realHeight = isBottom ? displayCutout.getSafeInsetBottom() : displayCutout.getSafeInsetTop();
                        }

                    }
                }

            }
        } catch (Exception | Error e) {
            // Both exceptions and errors are swallowed so a banner is still shown with no
            // safe-area adjustment.
            e.printStackTrace();
        }
        return realHeight;
    }


    /**
     * Resolves the size to a dimension resource in pixels for the current screen density; the cast
     * truncates, so 137.5 px becomes 137.
     */
    private static int getBannerPixelHeight(BannerSize bannerSize) {
        float f;
        Activity activity = UnityPlayer.currentActivity;
        switch (bannerSize) {
            case HEIGHT_SMALL_60:
                f = activity.getResources().getDimension(R.dimen.dp_60);
                break;
            case HEIGHT_MEDIUM:
                f = activity.getResources().getDimension(R.dimen.dp_90);
                break;
            case HEIGHT_LARGE:
                f = activity.getResources().getDimension(R.dimen.dp_250);
                break;
            default:
                // HEIGHT_SMALL and any other size fall through to the 50 dimension.
                f = activity.getResources().getDimension(R.dimen.dp_50);
        }

        return (int) f;
    }

    /**
     * Asynchronous check whose reply string joins the result and the caller's id with one space,
     * such as "true 7", so Unity can match replies to requests.
     */
    public static void isValid(final String placementId, final boolean streamOnly, final String pagePositionForStatistic,
                               final String callbackName, final int callbackId) {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isValid = MinovexAd.isValid(placementId, streamOnly, pagePositionForStatistic);
                UnityPlayer.UnitySendMessage(callbackName, "IsValid", (isValid ? "true" : "false") + " " + callbackId);
            }
        });

    }

    /**
     * Runs on whatever thread Unity calls from, unlike isValid, and returns the answer directly.
     */
    public static boolean IsValidSync(final String placementId, final boolean streamOnly, final String pagePositionForStatistic) {
        return MinovexAd.isValid(placementId, streamOnly, pagePositionForStatistic);
    }

    /**
     * Maps only the exact heights 60, 90 and 250 to their sizes; anything else, such as 100 or 0,
     * becomes the small size.
     */
    private static BannerSize getBannerSize(int bannerHeight) {
        switch (bannerHeight) {
            case 60:
                return BannerSize.HEIGHT_SMALL_60;
            case 90:
                return BannerSize.HEIGHT_MEDIUM;
            case 250:
                return BannerSize.HEIGHT_LARGE;
            case 50:
            default:
                return BannerSize.HEIGHT_SMALL;
        }
    }

    public static void setMuteAd(final boolean isMute) {
        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                MinovexAd.muteAd(isMute);
            }
        });
    }

    /**
     * The settings are stored before posting so that getAdConfig, via getAdApi, builds its API
     * object with the new campaign id and media source.
     */
    public static void requestForCampaign(String mediaSource, String campaignId) {
        AdsdkBridgeSettings.setCampaignId(campaignId);
        AdsdkBridgeSettings.setMediaSource(mediaSource);

        RunOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new AdConfig is built for this request; it carries no change listener, unlike
                // the one created in init.
                getAdConfig().requestForCampaignId();
            }
        });
    }

    /**
     * Reads every setting at call time, so a new builder reflects the latest values stored in
     * AdsdkBridgeSettings.
     */
    private static AdApi getAdApi() {
        return new AdApi.Builder(UnityPlayer.currentActivity)
                .setPackageName(AdsdkBridgeSettings.getPackageName())
                .isDebug(AdsdkBridgeSettings.getDebug())
                .setProductionid(AdsdkBridgeSettings.getProductionId())
                .setGroupId(AdsdkBridgeSettings.getGroupId())
                .isUseV3(AdsdkBridgeSettings.getUseV3())
                .setCampaignId(AdsdkBridgeSettings.getCampaignId())
                .setMediaSource(AdsdkBridgeSettings.getMediaSource())
                .build();
    }

    private static AdConfig getAdConfig() {
        AdConfig.Builder builder = new AdConfig.Builder(UnityPlayer.currentActivity)
                .setAdApi(getAdApi())
                .setLoadStrategy(AdsdkBridgeSettings.getLoadStrategy())
                .setSendConfigEventListener(new ISendConfigEventListener() {
                    @Override
                    public void sendEvent(String key, Bundle bundle) {
                        EventBroadcast.sendEvent(UnityPlayer.currentActivity, key, bundle);
                    }
                })
                .setLocalConfigPath(AdsdkBridgeSettings.getLocalConfigPath());
        // Forcing the local config is only switched on when the setting is true; there is no path
        // that switches it off on an existing builder.
        if (AdsdkBridgeSettings.getForceLocalAdConfig()) {
            builder = builder.forceLocalAdConfig();
        }
        return builder.build();
    }

    /**
     * Type 0 and 1 only toggle the routing flag; type 2 times 1000 broadcast sends and type 3
     * times 1000 traditional sends of the same bundle. Any other type still builds the bundle and
     * logs an elapsed time without sending anything.
     */
    public static void sendTestEvents(int type) {
        int length = 1000;
        if (type == 0) {
            forceSendMessage = false;
        } else if (type == 1) {
            forceSendMessage = true;
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("pr1", "测试一段文本内容");
            bundle.putString("pr2", "测试又一段文本内容");
            bundle.putString("pr3", "测试还有一段文本内容，还特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别特别的长");
            long start = System.currentTimeMillis();
            if (type == 2) {
                for (int i = 0; i < length; i++) {
                    EventBroadcast.sendEvent(UnityPlayer.currentActivity, "test_event", bundle);
                }
            } else if (type == 3) {
                for (int i = 0; i < length; i++) {
                    EventBroadcast.sendEventTraditional("test_event", bundle);
                }
            }
            Log.i("AdsdkBridge", "sendTestEvents: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Uses the activity's runOnUiThread, which runs the task immediately when already on the UI
     * thread and posts it otherwise, so callers cannot rely on it having run when this returns.
     */
    private static void RunOnUiThread(final Runnable runnable) {
        UnityPlayer.currentActivity.runOnUiThread(runnable);
    }
}
