package com.minovex.learnings.internal;

import com.minovex.learnings.Learnings;

import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitManager {

    private static final String RELEASE_BASE_URL = "https://ads-api.example/ads/v1/";
    private static final String MOCK_BASE_URL = "https://ads-api-mock.example/ads/v1/";
    private static final String DEBUG_BASE_URL = "https://ads-api-stage.example/ads/v1/";

    private static final String BASE_URL_PROPERTY = "learnings.baseUrl";

    private static final long TIME_OUT = 60;

    /**
     * One interceptor is shared by every client that create() builds.
     */
    private static final ParamInterceptor mParamInterceptor = new ParamInterceptor();

    /**
     * Each call builds a new Retrofit and OkHttpClient. The base URL is the system property
     * learnings.baseUrl when it is set (e.g. http://127.0.0.1:8080/ads/v1/ for the stand-in
     * server), else it depends on the debug flag at the moment of the call.
     */
    public static <T> T create(final Class<T> clazz) {
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, Learnings.sIsDebug ? DEBUG_BASE_URL : RELEASE_BASE_URL))
                .client(createHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        return retrofit.create(clazz);
    }

    private static OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.retryOnConnectionFailure(true) // 遇到连接错误时重试
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS) // 连接超时
                .readTimeout(TIME_OUT, TimeUnit.SECONDS) // 读取超时
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS) // 写入超时
                .addInterceptor(mParamInterceptor);

        return builder.build();
    }

}
