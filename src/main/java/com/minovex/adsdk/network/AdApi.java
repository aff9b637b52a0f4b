/*
 * Builds the query URL for the ad config from ids set through the Builder, then fetches it with
 * OkHttp. requestConfig reads the fields and global flags at call time and hands the callback
 * either the body or null. Every instance shares one static client. The Builder writes into a
 * single AdApi and returns it from build, and two of its steps change SDK-wide state: the
 * constructor sets the context and isDebug sets a global flag.
 */
package com.minovex.adsdk.network;

import android.content.Context;

import com.minovex.adsdk.AdSdkConfig;
import com.minovex.adsdk.common.BaseMinovexAd;
import com.minovex.adsdk.common.util.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The config server's API. The base URL is the system property adsdk.baseUrl, or the constant
 * host when it is not set.
 */
public class AdApi {

    static final String TAG = "ADSDK_AdApi";
    private static final String BASE_URL_PROPERTY = "adsdk.baseUrl";
    private static final String BASE_URL = "https://adsdk-api.example/";

    /**
     * One client for every AdApi, so all requests share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * Defaults are empty strings, so an unset id is still sent, as "package_name=" with an empty
     * value.
     */
    private String mPackageName = "";
    private String mProductionId = "";
    private String mGroupId = "";
    private boolean mUseV3;
    private String mCampaignId = "";
    private String mMediaSource = "";

    public interface ConfigCallback {
        /**
         * Called on OkHttp's thread; json is null when the config can't be had.
         */
        void onResult(String json);
    }

    /**
     * GET {base}adsdk/v2/config (v3 with isUseV3) with the app's ids as query parameters; any
     * answer but 200 counts as a failure.
     */
    public void requestConfig(final ConfigCallback callback) {
        HttpUrl url = HttpUrl.get(System.getProperty(BASE_URL_PROPERTY, BASE_URL)).newBuilder()
                .addPathSegments(mUseV3 ? "adsdk/v3/config" : "adsdk/v2/config")
                .addQueryParameter("package_name", mPackageName)
                .addQueryParameter("production_id", mProductionId)
                .addQueryParameter("group_id", mGroupId)
                .addQueryParameter("campaign_id", mCampaignId)
                .addQueryParameter("media_source", mMediaSource)
                .addQueryParameter("debug", BaseMinovexAd.isDebug() ? "1" : "0")
                .addQueryParameter("test_mode", BaseMinovexAd.isOnline() ? "0" : "1")
                .build();
        LogUtil.i(TAG, "requestConfig() " + url);
        // enqueue returns at once; the caller must not expect the result before this method
        // returns.
        sClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(TAG, "requestConfig() failed: " + e);
                // A connection failure is reported exactly like a non-200 answer: as null.
                callback.onResult(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response even if reading it throws, which releases
                // the connection.
                try (Response r = response) {
                    LogUtil.i(TAG, "requestConfig() code = " + r.code());
                    // The body is read only for 200; any other code gives null without reading it.
                    callback.onResult(r.code() == 200 ? r.body().string() : null);
                }
            }
        });
    }

    /**
     * build returns the same AdApi each time, so a setter called after build still changes the
     * built object.
     */
    public static class Builder {
        private final AdApi mAdApi = new AdApi();

        public Builder(Context context) {
            // The context is set SDK-wide as soon as a Builder is made, before any setter runs.
            BaseMinovexAd.setContext(context);
        }

        public Builder setPackageName(String packageName) {
            mAdApi.mPackageName = packageName;
            return this;
        }

        /**
         * The game's debug flag is the code's AdSdkConfig.isDebug.
         */
        public Builder isDebug(boolean isDebug) {
            // Changes a static flag rather than this AdApi, so it outlives the builder and affects
            // every user of AdSdkConfig.
            AdSdkConfig.isDebug = isDebug;
            return this;
        }

        public Builder setProductionid(String productionId) {
            mAdApi.mProductionId = productionId;
            return this;
        }

        public Builder setGroupId(String groupId) {
            mAdApi.mGroupId = groupId;
            return this;
        }

        public Builder isUseV3(boolean useV3) {
            // Picks the v3 path in requestConfig; the default false keeps v2.
            mAdApi.mUseV3 = useV3;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            mAdApi.mCampaignId = campaignId;
            return this;
        }

        public Builder setMediaSource(String mediaSource) {
            mAdApi.mMediaSource = mediaSource;
            return this;
        }

        public AdApi build() {
            return mAdApi;
        }
    }
}
