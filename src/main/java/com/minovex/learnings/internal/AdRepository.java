/*
 * Fetches one ad for an ad unit and reports it to a listener. request gets the raw response text
 * from ILAdsService. requestLearningAd parses that text into a LearningsData built from the first
 * entry of data.ads and caches its image. It then switches to the main thread, so the listener's
 * onSuccess or onError runs there. Any exception thrown while parsing, including a non-zero status
 * code or an empty ads list, ends in onError with code 1 and the exception's message.
 */
package com.minovex.learnings.internal;

import android.annotation.SuppressLint;

import com.minovex.learnings.AdError;
import com.minovex.learnings.Learnings;
import com.minovex.learnings.core.data.LearningsData;
import com.minovex.learnings.utils.LogUtil;
import com.minovex.learnings.utils.Utils;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告获取类
 */
public class AdRepository {
    private static final String TAG = "AD.AdRepository";

    /**
     * Callback for requestLearningAd; its methods are called on the main thread because of
     * observeOn.
     */
    public interface IAdLoadListener {
        void onSuccess(LearningsData data);

        void onError(AdError e);
    }

    @SuppressLint("CheckResult")
    public void requestLearningAd(final String adUnitId, final IAdLoadListener loadListener) {
        request(adUnitId)
                .map(new Function<String, LearningsData>() {
                    @Override
                    public LearningsData apply(String s) throws Exception {
                        LogUtil.i(TAG, "requestLearningAd result : " + s);
                        JSONObject responseJson = new JSONObject(s);
                        if (!responseJson.has("status")) {
                            LogUtil.i(TAG, "error status is null");
                            throw new RuntimeException("error status is null");
                        }
                        JSONObject statusObj = responseJson.optJSONObject("status");
                        // A missing code reads as -1, so it fails like any other non-zero status;
                        // for example {"status":{"code":3,"message":"bad"}} reaches onError as
                        // AdError(1, "bad").
                        int statusCode = statusObj.optInt("code", -1);
                        if (statusCode != 0) {
                            throw new RuntimeException(statusObj.optString("message"));
                        } else {
                            //成功
                            JSONObject dataJson = responseJson.optJSONObject("data");
                            JSONArray adsList = dataJson.optJSONArray("ads");
                            LearningsData learningsData = null;
                            if (adsList != null && adsList.length() != 0) {
                                JSONObject itemObj = adsList.getJSONObject(0);
                                learningsData = new LearningsData(itemObj);
                                //download
                                File file = Utils.downloadImageWithGlide(Learnings.sBaseAppContext, learningsData.getImageUrl());
                                LogUtil.i(TAG, "downloadImageWithGlide result :" + (file != null && file.length() > 1));
                            } else {
                                // An empty or absent ads list fails the load; the error consumer
                                // turns this into AdError(1, "no_fill").
                                throw new Exception("no_fill");
                            }
                            return learningsData;
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LearningsData>() {
                    @Override
                    public void accept(LearningsData data) throws Exception {
                        if (data == null) {
                            loadListener.onError(new AdError(4, "no_fill"));
                        } else {
                            loadListener.onSuccess(data);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loadListener.onError(new AdError(1, throwable.getMessage()));
                    }
                });
    }

    /**
     * Retrofit returns a cold Observable, so the HTTP request is sent only when it is subscribed.
     */
    public Observable<String> request(String adUnitId) {
        return ILAdsService.INSTANCE.getAdV1(adUnitId);
    }
}
