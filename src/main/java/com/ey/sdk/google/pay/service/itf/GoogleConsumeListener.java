package com.ey.sdk.google.pay.service.itf;

/**
 * The answer to the consumption of one purchase.
 */
public interface GoogleConsumeListener {
    /**
     * Gets the token of the consumed purchase. onFailed carries no reason.
     */
    void onSuccess(String purchaseToken);

    void onFailed();
}
