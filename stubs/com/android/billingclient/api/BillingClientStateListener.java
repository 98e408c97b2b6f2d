// A stand-in for Google Play Billing (com.android.billingclient.api), written from the calls that this project makes.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
