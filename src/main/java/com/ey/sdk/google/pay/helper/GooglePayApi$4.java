package com.ey.sdk.google.pay.helper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.google.pay.service.itf.GoogleConsumeListener;

class GooglePayApi$4 implements ConsumeResponseListener {
    public final GoogleConsumeListener listener;

    public final Purchase purchase;

    public GooglePayApi$4(GoogleConsumeListener googleConsumeListener, Purchase purchase) {
        this.listener = googleConsumeListener;
        this.purchase = purchase;
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == 0) {
            GoogleConsumeListener googleConsumeListener = this.listener;
            if (googleConsumeListener != null) {
                googleConsumeListener.onSuccess(this.purchase.getPurchaseToken());
            }
        }
    }
}
