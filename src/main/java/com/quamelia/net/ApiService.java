/*
 * Retrofit interface for device registration: registerDevice sends the four values as form fields
 * in a POST to /api/registerDevice and reports the outcome to the callback.
 */
package com.quamelia.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

// The vendor's API.
public interface ApiService
{
    @FormUrlEncoded
    @POST("/api/registerDevice")
    void registerDevice(@Field("regId") String regId, @Field("appId") String appId,
                        @Field("appVersion") String appVersion, @Field("deviceId") String deviceId,
                        Callback<Response> callback);
}
