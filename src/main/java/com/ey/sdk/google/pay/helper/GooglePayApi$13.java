package com.ey.sdk.google.pay.helper;

import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.common.log.Log;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GooglePayApi$13 implements Callback<Map<String, Object>> {
    public final GooglePayApi owner;

    public final Purchase purchase;

    public GooglePayApi$13(GooglePayApi googlePayApi, Purchase purchase) {
        this.owner = googlePayApi;
        this.purchase = purchase;
    }

    @Override
   public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
        if (response.isSuccessful() && response.body() != null) {
            Map<String, Object> subscription = response.body();
            Log.d("processPurchases", "Subscription response: " + subscription.get("data"));
            Object data = subscription.get("data");
            GooglePayApi googlePayApi = owner;
            Purchase purchase2 = purchase;
            googlePayApi.processSubscription(data, purchase2);
        } else {
            Log.e("fetchSubscription onResponse is not successful: " + response.message());
            owner.retry(call, this);
        }
    }

    @Override
   public void onFailure(Call<Map<String, Object>> call, Throwable t) {
        Log.e("processPurchases", "Failed to fetch subscription: " + t.getMessage());
        owner.retry(call.clone(), this);
    }
}
