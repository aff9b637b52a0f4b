/*
 * Retrofit interface for the ad endpoint; INSTANCE is built once, on first use, with the base URL
 * and debug flag that apply at that moment.
 */
package com.minovex.learnings.internal;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ILAdsService {

    ILAdsService INSTANCE = RetrofitManager.create(ILAdsService.class);


    /**
     * Because of the leading slash, Retrofit resolves this path from the host root and replaces
     * the base URL's path.
     */
    @GET("/ads/v1/ad_unit/{unitId}")
    Observable<String> getAdV1(@Path("unitId") String adUnitId);
}
