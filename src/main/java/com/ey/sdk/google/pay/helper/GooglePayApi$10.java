package com.ey.sdk.google.pay.helper;

import com.ey.sdk.base.common.log.Log;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

 class GooglePayApi$10 implements Callback<Map<String, String>> {
    public GooglePayApi$10() {
    }

    @Override
   public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
        if (!response.isSuccessful() || response.body() == null) {

            Log.e("Failed to acknowledge in-app purchase Response is not successful: " + response.message());
        }
    }

    @Override
   public void onFailure(Call<Map<String, String>> call, Throwable t) {

        Log.e("processPurchases", "Failed to acknowledge in-app purchase: " + t.getMessage());

        call.clone();

    }
}
