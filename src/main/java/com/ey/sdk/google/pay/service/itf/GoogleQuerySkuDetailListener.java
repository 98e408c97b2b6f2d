package com.ey.sdk.google.pay.service.itf;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * The answer to a query of the store's product details.
 */
public interface GoogleQuerySkuDetailListener {
    /**
     * From SubPayments this list is never null or empty.
     */
    void onSuccess(List<ProductDetails> skuDetailsList);

    void onFailed();
}
