package com.ey.sdk.google.pay.helper;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.ey.sdk.base.common.log.Log;

class GooglePayApi$3 implements Runnable {
    public final Activity activity;

    public final ProductDetails productDetails;

    public GooglePayApi$3(Activity activity, ProductDetails productDetails) {
        this.activity = activity;
        this.productDetails = productDetails;
    }

    @Override
    public void run() {
        if (GooglePayApi.launchBillingFlow(GoogleClient.getInstance().getBillingClient(), this.activity, this.productDetails)) {
            Log.d("google pay launchBillingFlow success.");
        } else {
            Log.e("google pay launchBillingFlow failed.");
        }
    }
}
