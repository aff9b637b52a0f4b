/*
 * Adds device and app headers to every outgoing request of the OkHttp client, and for GET requests
 * also appends sdk_version, channel and gaid query parameters. intercept rebuilds the request from
 * the original and passes it on down the chain. The server therefore sees these fields on each
 * call without the service interface declaring them. Values are read from the global Learnings
 * settings and the stored context at the time of each request.
 */
package com.minovex.learnings.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.minovex.learnings.Learnings;
import com.minovex.learnings.utils.Utils;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ParamInterceptor implements Interceptor {
    private static final String TAG = "ADSDK.Learning.Http";

    private static final String PARAMS_HEADER_KEY_USER_AGENT = "user-agent";
    private static final String PARAMS_HEADER_KEY_APP = "app";
    private static final String PARAMS_HEADER_KEY_VERSION_CODE = "app-version";
    private static final String PARAMS_HEADER_KEY_COUNTRY = "country";
    private static final String PARAMS_HEADER_KEY_PRODUCTIONID = "productionId";
    private static final String PARAMS_HEADER_KEY_LUID = "luid";
    private static final String PARAMS_HEADER_KEY_LANGUAGE = "language";
    private static final String PARAMS_HEADER_KEY_PLATFORM = "platform";

    private static final String PARAMS_KEY_SDKVERSION = "sdk_version";
    private static final String PARAMS_KEY_GAID = "gaid";
    private static final String PARAMS_KEY_CHANNEL = "channel";
    /**
     * Read on every request, so it must be non-null before any request passes through.
     */
    private Context mContext;
    private String mLuid = "";
    private static final String METHOD_GET = "GET";

    /**
     * Uses the global application context, so Learnings.sBaseAppContext must already be set when
     * this constructor runs; RetrofitManager builds its shared instance this way.
     */
    public ParamInterceptor() {
        this.mContext = Learnings.sBaseAppContext;
    }

    public ParamInterceptor(Context context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull final Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();
        // OkHttp's addHeader throws on a null value, so each value here, such as Learnings.sAppId
        // or sLuid, must be set before any request is made.
        builder.addHeader(PARAMS_HEADER_KEY_USER_AGENT, generateUserAgent())
                .addHeader(PARAMS_HEADER_KEY_APP, mContext.getPackageName())
                .addHeader(PARAMS_HEADER_KEY_VERSION_CODE, Utils.getAppVersionCode(mContext))
                .addHeader(PARAMS_HEADER_KEY_COUNTRY, Utils.getSimCountry(mContext))
                .addHeader(PARAMS_HEADER_KEY_PRODUCTIONID, Learnings.sAppId)
                .addHeader(PARAMS_HEADER_KEY_LUID, Learnings.sLuid)
                .addHeader(PARAMS_HEADER_KEY_PLATFORM, "Android");
        // The GAID goes out as a header for every method, and for GET it is also added as a query
        // parameter below.
        builder.addHeader(PARAMS_KEY_GAID, Utils.getGaid(mContext));

        if (METHOD_GET.equals(originalRequest.method())) {
            HttpUrl.Builder urlBuilder = originalRequest.url()
                    .newBuilder();
            // For example, GET /ads/v1/ad_unit/abc becomes
            // /ads/v1/ad_unit/abc?sdk_version=<VERSION_CODE>&channel=&gaid=<gaid>, with channel
            // always present and empty.
            urlBuilder.addQueryParameter(PARAMS_KEY_SDKVERSION, String.valueOf(Learnings.VERSION_CODE))
                    .addQueryParameter(PARAMS_KEY_CHANNEL, "")
                    .addQueryParameter(PARAMS_KEY_GAID, Utils.getGaid(mContext));
            builder.url(urlBuilder.build());

            // Builds the URL a second time only for this log line.
            Log.d(TAG, "requesting url = " + urlBuilder.build().toString());
        }
        Request request = builder.build();

        return chain.proceed(request);
    }

    /**
     * This reads the global context, not mContext. For API level 30 it gives "Android/30
     * <package>/<package>".
     */
    private String generateUserAgent() {
        Context context = Learnings.sBaseAppContext;
        return "Android/" + Build.VERSION.SDK_INT + ' ' + Utils.getAppPackageName(context) + '/' + Utils.getAppPackageName(context);
    }
}
