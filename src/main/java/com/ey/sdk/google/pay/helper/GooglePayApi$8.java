package com.ey.sdk.google.pay.helper;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.pub.EasyPlatform;
import com.ey.sdk.google.pay.service.itf.GoogleProductDetailsQueryListener;

import java.util.List;

class GooglePayApi$8 implements GoogleProductDetailsQueryListener {
    public final GooglePayApi owner;

    public final Activity activity;

    public final ProductDetails details;

    public GooglePayApi$8(GooglePayApi googlePayApi, Activity activity, ProductDetails productDetails) {
        this.owner = googlePayApi;
        this.activity = activity;
        this.details = productDetails;
    }

    @Override
    public void onSuccess(final List<Purchase> purchases) {
        EasyPlatform.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (purchases != null && purchases.size() > 0) {
                    GooglePayApi$8.this.owner.oldPurchaseToken = ((Purchase) purchases.get(0)).getPurchaseToken();

                }
                GooglePayApi.getInstance().launchBillingFlowInMainThread(GooglePayApi$8.this.activity, GooglePayApi$8.this.details);
            }
        });
    }

    @Override
    public void onFailed() {
        Log.w("checkBeforePay failed. direct to call launchBillingFlow");
        GooglePayApi.getInstance().launchBillingFlowInMainThread(this.activity, this.details);
    }
}
