package com.ey.sdk.google.pay.helper;

import com.ey.sdk.base.common.log.Log;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

 class GooglePayApi$14 implements Callback<Map<String, Object>> {
    public GooglePayApi$14() {
    }

    @Override
   public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
        if (!response.isSuccessful() || response.body() == null) {

            Log.e("getInAppPurchases onResponse is not successful: " + response.message());
            return;
        }
        Map<String, Object> responseBody = response.body();
        if (response.code() == 200) {
            return;
        }
        if (!responseBody.containsKey("data")) {
            return;
        }
        Map<String, Object> data = (Map) responseBody.get("data");
        ProductInfo productInfo = new ProductInfo();
        productInfo.setAcknowledgementState((Double) data.get("acknowledgementState"));
        productInfo.setOrderId((String) data.get("orderId"));
        productInfo.setPurchaseType((Double) data.get("purchaseType"));
        productInfo.setPrice((String) data.get("price"));
        productInfo.setName((String) data.get("name"));
        productInfo.setDesc((String) data.get("desc"));

    }

    @Override
   public void onFailure(Call<Map<String, Object>> call, Throwable t) {
        if (t != null) {
            Log.e("失败：" + t.getMessage());

        }

        call.clone();

    }
}
