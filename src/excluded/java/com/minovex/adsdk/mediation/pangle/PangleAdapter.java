/*
 * Adapts the Pangle ad SDK to the MediationAdapter contract. It loads and shows rewarded video,
 * full-screen interstitial and express banner ads, and reports splash and native as unsupported.
 * Init runs on a background executor, which fills the shared ttAdManager and ttAdNative fields and
 * then reports success on the main thread. Each load method checks ttAdNative first, reports the
 * network request, and turns SDK callbacks into notifyLoadSuccess or notifyLoadError, storing the
 * SDK ad object or rendered banner view as the result. Show methods later cast that stored object
 * back, attach listeners that forward show, click, close and reward events, and display it.
 */
package com.minovex.adsdk.mediation.pangle;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.minovex.adsdk.common.AdSize;
import com.minovex.adsdk.common.BannerSize;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.ExecutorUtils;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.MediationAdapter;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.RequestAd;
import com.minovex.adsdk.common.ResponseAd;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.DeviceUtil;
import com.minovex.adsdk.common.util.LogUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PangleAdapter extends MediationAdapter {

	/**
	 * Written on the executor thread in startSdkInit and read by the load methods on other
	 * threads; volatile makes that write visible. It stays null until init reaches createAdNative,
	 * and every load method treats null as a failed or unfinished init and fails at once.
	 */
	private volatile TTAdNative ttAdNative;
	/**
	 * The Pangle error code that toAdError turns into AdError.NoFill; it is static, so every
	 * adapter instance shares it.
	 */
	private static int noFillCode = -3;
	/**
	 * Also written on the executor thread, before ttAdNative, so a non-null ttAdNative means the
	 * manager was set too.
	 */
	private volatile TTAdManager ttAdManager;
	/**
	 * Bound to the main looper, so the init listener runs on the UI thread whichever executor
	 * thread finished init.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());


	@Override
	public void initSdk(final Application application, final String appId,
		Map<String, Object> extraMap, final IInitListener listener) {
		startSdkInit(application, appId, listener);
	}

	@Override
	public HashSet<String> getAdShowActivitySet() {
		// A new set is built on each call, holding the fully qualified names of ten SDK activity
		// classes.
		HashSet<String> hashSet = new HashSet<>();
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTPlayableLandingPageActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTDelegateActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.activity.TTWebsiteActivity");
		hashSet.add("com.bytedance.sdk.openadsdk.adapter.PangleAdInterstitialActivity");
		return hashSet;
	}

	/**
	 * The order matters: the manager must exist before debug mode is switched on and before
	 * createAdNative is called. If any step throws, the success post below is skipped and
	 * ttAdNative keeps its previous value. Only onSuccess is called from this method.
	 */
	private void startSdkInit(final Application application, final String appID,
		final IInitListener listener) {
		ExecutorUtils.runExecutorService(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();

				TTAdManagerHolder.init(application, appID);
				ttAdManager = TTAdManagerHolder.get();

				// Debug mode is switched on only while the mediation layer is in test mode.
				if (BaseMinovexAd.isTestMode()) {
					ttAdManager.openDebugMode();
				}

				ttAdNative = ttAdManager.createAdNative(application);

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess();
					}
				});
				// Logs the elapsed time; for example, a start of 1000 ms and a finish of 1250 ms
				// logs 250.
				LogUtil.i("ADSDK_PangleAdapter", "init after ---  cast time = " + (System.currentTimeMillis()
					- start));
			}
		});

	}

	/**
	 * Returns false for an ad unit with no entry in the base class cache; otherwise it returns
	 * true while the cached entry has not expired.
	 */
	@Override
	public boolean isValid(String adUnitId) {
		if (!mCacheMaps.containsKey(adUnitId)) {
			return false;
		}

		return !mCacheMaps.get(adUnitId).isExpired();
	}

	@Override
	public void setConsent(boolean consent) {
		super.setConsent(consent);
	}

	@Override
	public String getPlatform() {
		return Platform.PANGLE.getName();
	}

	/**
	 * Asks TTAdSdk for the manager directly, not the ttAdManager field, so this does not read the
	 * field set by startSdkInit.
	 */
	@Override
	public String getPlatformVersion() {
		return TTAdSdk.getAdManager().getSDKVersion();
	}

	@Override
	public void doLoadRewardedVideoAd(final String adUnitId, final RequestAd requestAd) {
		if (ttAdNative == null) {
			LogUtil.i("ADSDK_PangleAdapter", "loadRewardedVideoAd()   init failed ");
			notifyLoadError(adUnitId, getAdRequestId(requestAd),
				AdError.AdLoadFail.extra("loadRewardedVideoAd()  Pangle :mTTAdNative == null"));
			return;
		}
		//创建广告请求参数AdSlot
		float width = DeviceUtil.getScreenWidthDp(getApplicationCtx());
		// Screen size in dp is cast to int below, which truncates; for example, 411.4 by 866.9
		// becomes 411 by 866.
		float height = DeviceUtil.getScreenHeightDp(getApplicationCtx());
		AdSlot adSlot = new AdSlot.Builder()
			.setCodeId(adUnitId) //广告位id
			.setSupportDeepLink(true)
			.setImageAcceptedSize((int) width, (int) height)
			.setRewardName("") //奖励的名称
			.setRewardAmount(1)  //奖励的数量
			.setUserID("sample_adsdk")//用户id
			.setOrientation(1)//竖屏
			.build();

		// Reported before the SDK call, so the request event always comes before any success or
		// error callback for this request.
		notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
		ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

			@Override
			public void onError(int code, String message) {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onError()  = " + message);
				}

				notifyLoadError(adUnitId, getAdRequestId(requestAd), toAdError(code, message));
			}

			// Only logs; success was already reported in onRewardVideoAdLoad, so the ad counts as
			// loaded before its video has finished caching.
			@Override
			public void onRewardVideoCached() {
				if (LogUtil.isShowLog()) {
					LogUtil
						.i("ADSDK_PangleAdapter", "onRewardVideoCached()  rewardVideoAd video cached");
				}

			}

			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onRewardVideoAdLoad() ");
				}
				// The TTRewardVideoAd itself becomes the loaded ad; doShowRewardedVideoAd casts it
				// back.
				notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), ad);
			}
		});
	}


	@Override
	public void doLoadSplashAd(String adUnitId, final RequestAd requestAd, AdSize adSize) {
		LogUtil.w("ADSDK_PangleAdapter", "not support splash now");
		// Fails at once without calling notifyNetworkRequest.
		notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
	}

	@Override
	public void doLoadBannerAd(final String adUnitId, final RequestAd requestAd,
		BannerSize bannerSize) {
		if (ttAdNative == null) {
			LogUtil.i("ADSDK_PangleAdapter", "doLoadBannerAd()   init failed ");
			notifyLoadError(adUnitId, getAdRequestId(requestAd),
				AdError.AdLoadFail.extra(" doLoadBannerAd() Pangle :mTTAdNative == null"));
			return;
		}

		// The bannerSize argument is ignored; every banner request asks for a 320 by 50 express
		// view.
		AdSlot adSlot = new AdSlot.Builder()
			.setCodeId(adUnitId)
			.setExpressViewAcceptedSize(320, 50)
			.build();

		notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
		ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int code, String message) {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter",
						"doLoadBannerAd onError()  = " + message + " adUnitId：" + adUnitId);
				}
				notifyLoadError(adUnitId, getAdRequestId(requestAd), toAdError(code, message));
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
				// A null or empty list is reported as a load error. Otherwise only the first ad is
				// used and any others are dropped.
				if (ads == null || ads.isEmpty()) {
					notifyLoadError(adUnitId, getAdRequestId(requestAd),
						AdError.AdLoadFail.extra(" doLoadBannerAd Pangle :bannerAds == null"));
					return;
				}
				final TTNativeExpressAd ad = ads.get(0);

				// The listener is set before render() so the render callbacks that decide load
				// success or failure are not missed.
				ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
					@Override
					public void onAdClicked(View view, int type) {
						if (LogUtil.isShowLog()) {
							LogUtil.w("ADSDK_PangleAdapter",
								"doLoadBannerAd onAdClicked called when load:" + type + " adUnit：" + adUnitId);
						}
						notifyAdClick(adUnitId, getAdRequestId(requestAd));
					}

					@Override
					public void onAdShow(View view, int type) {
						if (LogUtil.isShowLog()) {
							LogUtil.w("ADSDK_PangleAdapter",
								"doLoadBannerAd onAdShow called when load:" + type + " adUnit：" + adUnitId);
						}
						notifyAdShowReceived(adUnitId, getAdRequestId(requestAd), true);
					}

					@Override
					public void onRenderFail(View view, String msg, int code) {
						if (LogUtil.isShowLog()) {
							LogUtil
								.w("ADSDK_PangleAdapter", "doLoadBannerAd onRenderFail:" + adUnitId + ":" + code + ":" + msg);
						}
						// A render failure counts as a load failure, so the ad never reaches
						// notifyLoadSuccess.
						notifyLoadError(adUnitId, getAdRequestId(requestAd), toAdError(code, msg));
					}

					@Override
					public void onRenderSuccess(View view, float width, float height) {
						if (LogUtil.isShowLog()) {
							LogUtil.i("ADSDK_PangleAdapter", "doLoadBannerAd rendered:" + adUnitId);
						}
						// Load success is reported only after render succeeds, and the rendered
						// View, not the TTNativeExpressAd, becomes the loaded ad that
						// doShowBannerAd casts to View.
						notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), view);
					}
				});
				ad.render();
			}
		});
	}

	@Override
	public void doLoadNativeAd(String adUnitId, final RequestAd requestAd) {
		LogUtil.w("ADSDK_PangleAdapter", "not support natvie now");
		notifyLoadError(adUnitId, getAdRequestId(requestAd), AdError.AdTypeNotSupport);
	}

	@Override
	public void doLoadInterstitialAd(final String adUnitId, final RequestAd requestAd) {
		if (ttAdNative == null) {
			LogUtil.i("ADSDK_PangleAdapter", "loadInterstitialAd()   init failed ");
			notifyLoadError(adUnitId, getAdRequestId(requestAd),
				AdError.AdLoadFail.extra(" loadInterstitialAd() Pangle :mTTAdNative == null"));
			return;
		}
		//创建广告请求参数AdSlot
		float width = DeviceUtil.getScreenWidthDp(getApplicationCtx());
		float height = DeviceUtil.getScreenHeightDp(getApplicationCtx());
		// Same slot as the rewarded video but without reward fields, loaded as a full-screen video
		// ad.
		AdSlot adSlot = new AdSlot.Builder()
			.setCodeId(adUnitId) //广告位id
			.setSupportDeepLink(true)
			.setImageAcceptedSize((int) width, (int) height)
			.setOrientation(1)//竖屏
			.build();

		notifyNetworkRequest(adUnitId, getAdRequestId(requestAd));
		ttAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
			@Override
			public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "loadFullScreenVideoAd() " + adUnitId);
				}

				notifyLoadSuccess(adUnitId, getAdRequestId(requestAd), ad);
			}

			@Override
			public void onError(int code, String message) {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onError() " + message);
				}

				notifyLoadError(adUnitId, getAdRequestId(requestAd), toAdError(code, message));
			}

			@Override
			public void onFullScreenVideoCached() {
				// Only logs; success was already reported when the ad loaded.
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onFullScreenVideoCached() ");
				}
			}
		});
	}

	@Override
	protected void doShowRewardedVideoAd(String adUnitId, final ResponseAd responseAd) {
		// Without a current activity the show fails and the ad is left untouched, so it can still
		// be shown later.
		Activity curAct = getCurActivity();
		if (curAct == null) {
			notifyShowError(adUnitId, AdError.AdShowFail.extra("activity is null"));
			return;
		}
		final TTRewardVideoAd ad = (TTRewardVideoAd) responseAd.getAd();
		// The listener is attached before showRewardVideoAd so callbacks fired during the show are
		// forwarded.
		ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

			@Override
			public void onAdShow() {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onAdShow() rewardVideoAd  adUnitId =" + adUnitId);
				}
				notifyAdShowReceived(adUnitId, getAdRequestId(responseAd), true);
			}

			@Override
			public void onAdVideoBarClick() {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onAdVideoBarClick()   adUnitId =" + adUnitId);
				}
				notifyAdClick(adUnitId, getAdRequestId(responseAd));
			}

			@Override
			public void onAdClose() {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onAdClose()   adUnitId =" + adUnitId);
				}
				notifyAdClose(adUnitId, getAdRequestId(responseAd));
			}

			@Override
			public void onVideoComplete() {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onVideoComplete()   adUnitId =" + adUnitId);
				}
			}

			// A skip sends no event; the caller learns of the end only through onAdClose.
			@Override
			public void onSkippedVideo() {
				//ignore
			}

			// A video error is only logged; no show error is reported.
			@Override
			public void onVideoError() {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter", "onVideoError()   adUnitId =" + adUnitId);
				}
			}

			@Override
			public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
				if (LogUtil.isShowLog()) {
					LogUtil.i("ADSDK_PangleAdapter",
						"onRewardVerify() rewardVerify = " + rewardVerify + " amount:"
							+ rewardAmount + " name:" + rewardName);
				}
				// The reward is reported only when the SDK verifies it; the amount and name are
				// only logged.
				if (rewardVerify) {
					notifyRewardedVideoCompleted(adUnitId, getAdRequestId(responseAd));
				}
			}
		});

		ad.showRewardVideoAd(curAct);
		// Reported right after the show call; onAdShow confirms the ad was actually displayed.
		notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);

	}

	@Override
	protected void doShowInterstitialAd(String adUnitId, final ResponseAd responseAd) {
		Activity curAct = getCurActivity();
		if (curAct == null) {
			notifyShowError(adUnitId, AdError.AdShowFail.extra("activity is null"));
			return;
		}
		final TTFullScreenVideoAd ad = (TTFullScreenVideoAd) responseAd.getAd();

		// Mirrors the rewarded listener but has no reward callback, so only show, click and close
		// reach the mediation layer.
		ad.setFullScreenVideoAdInteractionListener(
			new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

				@Override
				public void onAdShow() {
					if (LogUtil.isShowLog()) {
						LogUtil.i("ADSDK_PangleAdapter", "onAdShow: " + adUnitId);
					}
					notifyAdShowReceived(adUnitId, getAdRequestId(responseAd), true);
				}

				@Override
				public void onAdVideoBarClick() {
					if (LogUtil.isShowLog()) {
						LogUtil.i("ADSDK_PangleAdapter", "onAdVideoBarClick() " + adUnitId);
					}
					notifyAdClick(adUnitId, getAdRequestId(responseAd));
				}

				@Override
				public void onAdClose() {
					if (LogUtil.isShowLog()) {
						LogUtil.i("ADSDK_PangleAdapter", "onAdClose() " + adUnitId);
					}
					notifyAdClose(adUnitId, getAdRequestId(responseAd));
				}

				@Override
				public void onVideoComplete() {
					if (LogUtil.isShowLog()) {
						LogUtil.i("ADSDK_PangleAdapter", "onVideoComplete() " + adUnitId);
					}
				}

				@Override
				public void onSkippedVideo() {
					if (LogUtil.isShowLog()) {
						LogUtil.i("ADSDK_PangleAdapter", "onSkippedVideo() " + adUnitId);
					}
				}
			});

		ad.showFullScreenVideoAd(curAct);
		notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
	}

	@Override
	protected void doShowSplashAd(String adUnitId, ResponseAd responseAd, ViewGroup container) {
		LogUtil.w("ADSDK_PangleAdapter", "not support splash now");
		notifyShowError(adUnitId, AdError.AdTypeNotSupport);
	}

	@Override
	protected void doShowBannerAd(String adUnitId, final ResponseAd responseAd, ViewGroup container) {
		View view = (View) responseAd.getAd();

		// The container is made visible and cleared so the banner replaces whatever it showed
		// before.
		container.setVisibility(View.VISIBLE);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		container.removeAllViews();
		// A View can have only one parent, so addView would throw if the banner were still
		// attached elsewhere; its old parent is cleared of all its children first.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeAllViews();
		}

		// The banner is added at wrap-content size and centred, matching the 320 by 50 request.
		container.addView(view, params);
		notifyCallAdShow(adUnitId, getAdRequestId(responseAd), false);
	}

	@Override
	protected void doShowNativeAd(String adUnitId, ResponseAd responseAd, ViewGroup container, int styleId) {
		LogUtil.w("ADSDK_PangleAdapter", "not support natvie now");
		notifyShowError(adUnitId, AdError.AdTypeNotSupport);
	}

	/**
	 * Maps SDK errors to mediation errors: -2 becomes NetwrokError and noFillCode becomes NoFill.
	 * Any other code becomes AdLoadFail with details; for example, code 7 and message "timeout"
	 * give "Pangle :errorCode=7:msg=timeout".
	 */
	public static AdError toAdError(int code, String message) {
		// -2: network error
		if (code == -2) {
			return AdError.NetwrokError;
		} else if (code == noFillCode) {
			return AdError.NoFill;
		} else {
			return AdError.AdLoadFail.extra("Pangle :" + "errorCode=" + code + ":msg=" + message);
		}
	}

	/**
	 * Releases nothing; the SDK ad objects are left as they are.
	 */
	@Override
	public void destroy(ResponseAd responseAd) {
	}
}
