package com.ey.sdk.google.pay.helper;

import com.ey.sdk.base.common.log.Log;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

 class GooglePayApi$12 implements Callback<Map<String, Object>> {
    GooglePayApi$12() {
    }

    @Override
   public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
        if (!response.isSuccessful() || response.body() == null) {

            Log.e("fetchInAppPurchases onResponse is not successful: " + response.message());
            return;
        }
        Map<String, Object> responseBody = response.body();
        Log.d("fetchInAppPurchases onResponse: " + responseBody);
        Object data = responseBody.get("data");

    }

    @Override
   public void onFailure(Call<Map<String, Object>> call, Throwable t) {

        Log.e("fetchInAppPurchases onFailure: " + t.getMessage());

        call.clone();

    }
}
