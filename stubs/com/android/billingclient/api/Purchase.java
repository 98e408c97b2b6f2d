// A stand-in for Google Play Billing (com.android.billingclient.api), written from the calls that this project makes.
package com.android.billingclient.api;

import java.util.List;

/**
 * A purchase that the store made; the store keeps it as owned until it is consumed.
 */
public class Purchase {
    final String productType;
    private final List<String> products;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;
    boolean acknowledged;

    Purchase(String productType, List<String> products, String purchaseToken, String orderId,
             int purchaseState, AccountIdentifiers accountIdentifiers) {
        this.productType = productType;
        this.products = products;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.accountIdentifiers = accountIdentifiers;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * The flows of this project never set a developer payload, so it is always empty.
     */
    public String getDeveloperPayload() {
        return "";
    }

    /**
     * Null when the flow was given neither an obfuscated account id nor a profile id.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{products=" + products + ", orderId='" + orderId + "', purchaseToken='" + purchaseToken
                + "', purchaseState=" + purchaseState + ", acknowledged=" + acknowledged + "}";
    }

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
