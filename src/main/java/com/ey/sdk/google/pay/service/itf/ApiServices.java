package com.ey.sdk.google.pay.service.itf;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The payment server at NetWorkUtils.baseUrl, which checks purchases with the store. Each call
 * posts the signed parameter map as a form.
 */
public interface ApiServices {

    /**
     * The paths are relative, so baseUrl must end with "/". A null value in params makes Retrofit
     * throw before anything is sent.
     */
    @FormUrlEncoded
    @POST("getInAppPurchases")
    Call<Map<String, Object>> getInAppPurchases(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("getSubscription")
    Call<Map<String, Object>> getSubscription(@FieldMap Map<String, String> params);

    /**
     * Unlike the other two calls, this answer is read as a map of strings.
     */
    @FormUrlEncoded
    @POST("acknowledgeSubscription")
    Call<Map<String, String>> acknowledgeSubscription(@FieldMap Map<String, String> params);
}
