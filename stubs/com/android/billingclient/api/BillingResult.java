// A stand-in for Google Play Billing (com.android.billingclient.api), written from the calls that this project makes.
package com.android.billingclient.api;

/**
 * The answer of a billing call: a BillingClient.BillingResponseCode and a message.
 */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult() {
        this(BillingClient.BillingResponseCode.OK, "");
    }

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
