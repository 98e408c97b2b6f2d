package com.ey.sdk.google.pay.helper;

import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.google.pay.service.itf.GoogleProductDetailsQueryListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class GooglePayApi$9 implements GoogleProductDetailsQueryListener {
    public final GoogleProductDetailsQueryListener listener;

    public final String productId;

    public GooglePayApi$9(GoogleProductDetailsQueryListener googleProductDetailsQueryListener, String productId) {
        this.listener = googleProductDetailsQueryListener;
        this.productId = productId;
    }

    @Override
    public void onSuccess(List<Purchase> purchases) {
        if (purchases == null || purchases.size() == 0) {
            this.listener.onSuccess(null);
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == 1 || purchase.getPurchaseState() == 2) {
                List<String> iapProductList = purchase.getProducts();
                if (iapProductList == null || iapProductList.size() == 0) {

                    Log.e("queryUnConsumedPurchase failed. no products in purchase");
                    this.listener.onFailed();
                    return;
                }
                boolean contain = false;
                Iterator<String> it = iapProductList.iterator();
                while (true) {
                    if (it.hasNext()) {
                        if (it.next().equals(this.productId)) {
                            contain = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (contain) {
                    this.listener.onSuccess(Collections.singletonList(purchase));
                    return;
                }
            }
        }
        this.listener.onSuccess(null);
    }

    @Override
    public void onFailed() {
        this.listener.onFailed();
    }
}
