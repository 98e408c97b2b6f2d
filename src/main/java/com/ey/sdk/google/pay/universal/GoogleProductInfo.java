package com.ey.sdk.google.pay.universal;

/**
 * A product named in the settings: its id and its BillingClient.ProductType.
 */
public class GoogleProductInfo {
    public String productId;
    /**
     * Holds a BillingClient.ProductType value, "inapp" or "subs". Any other string matches neither
     * type.
     */
    public String productType;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
}
