package com.ey.sdk.google.pay.helper;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.pub.EasyPlatform;
import com.ey.sdk.google.pay.service.itf.GoogleConsumeListener;
import com.ey.sdk.google.pay.service.itf.GoogleProductDetailsQueryListener;

import java.util.List;

class GooglePayApi$7 implements GoogleProductDetailsQueryListener {
    public final GooglePayApi owner;

    public final Activity activity;

    public final ProductDetails details;

    public GooglePayApi$7(GooglePayApi googlePayApi, Activity activity, ProductDetails productDetails) {
        this.owner = googlePayApi;
        this.activity = activity;
        this.details = productDetails;
    }

    @Override
    public void onSuccess(final List<Purchase> purchases) {
        EasyPlatform.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("checkBeforePay: queryUnConsumedPurchase success size:" + (purchases == null ? 0 : purchases.size()));
                List list = purchases;
                if (list != null) {
                    if (list.size() > 0) {
                        for (Purchase purchase : purchases) {
                            GooglePayApi$7.this.owner.consumePurchase(GoogleClient.getInstance().getBillingClient(), purchase, new GoogleConsumeListener() {
                                @Override
                                public void onSuccess(String purchaseToken) {
                                    Log.d("consumePurchase success. purchaseToken:" + purchaseToken);
                                    GooglePayApi googlePayApi = GooglePayApi.getInstance();
                                    Activity activity = GooglePayApi$7.this.activity;
                                    ProductDetails productDetails = GooglePayApi$7.this.details;
                                    googlePayApi.launchBillingFlowInMainThread(activity, productDetails);
                                }

                                @Override
                                public void onFailed() {
                                    Log.e("consumePurchase failed.");
                                }
                            });
                        }
                    }
                }
                List list2 = purchases;
                if (list2 == null || list2.size() == 0) {
                    Log.d("checkBeforePay: no history unconsumed purchase order");
                    GooglePayApi.getInstance().launchBillingFlowInMainThread(GooglePayApi$7.this.activity, GooglePayApi$7.this.details);
                }
            }
        });
    }

    @Override
    public void onFailed() {
        Log.w("checkBeforePay failed. direct to call launchBillingFlow");
        GooglePayApi.getInstance().launchBillingFlowInMainThread(this.activity, this.details);
    }
}
