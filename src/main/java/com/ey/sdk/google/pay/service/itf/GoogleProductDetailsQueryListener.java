package com.ey.sdk.google.pay.service.itf;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The answer to a query of owned purchases; a null list means none.
 */
public interface GoogleProductDetailsQueryListener {
    /**
     * Gets null, not an empty list, for none. A list from SubPayments always holds at least one
     * purchase.
     */
    void onSuccess(List<Purchase> purchases);

    void onFailed();
}
