package com.ey.sdk.google.pay.universal;

/**
 * Tells whether the product details of one product type were fetched.
 */
public interface IFetchProductsInfoResultListener {
    /**
     * success is false when that type's product details were not fetched.
     */
    void onFetchProductsInfoResult(boolean success);
}
