package com.ey.sdk.google.pay.helper;

/**
 * Plain holder for one purchase and its product details; the fields are public, so the setters are
 * not the only way to change them.
 */
public class ProductInfo {
    /**
     * Local in-app state of the item
     */
    public boolean inAppState;
    /**
     * Local in-app consumption state of the item
     */
    public boolean inAppConsumptionState;
    /**
     * The item's acknowledgement state
     */
    public double acknowledgementState;
    /**
     * The consumption state of the purchase
     */
    public double consumptionState;
    /**
     * The order identifier of the transaction
     */
    public String orderId;
    /**
     * The purchase state of the order
     */
    public double purchaseState;
    /**
     * The time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)
     */
    public double purchaseTimeMillis;
    /**
     * The type of purchase of the item
     */
    public double purchaseType;
    /**
     * The region code of the item
     */
    public String regionCode;
    /**
     * The item's product identifier
     */
    public String payId;
    /**
     * the product's price
     */
    public String price;

    /**
     * The item's name
     */
    public String name;
    /**
     * The product description
     */
    public String desc;

    /**
     * get the item's local state for this product
     */
    public boolean isInAppState() {
        // Tracks local state only and is separate from the numeric purchase fields below.
        return inAppState;
    }

    /**
     * set the item's local state for this product
     *
     * @param state local state
     */
    public void setInAppState(boolean state) {
        inAppState = state;
    }

    /**
     * get the item's local consumption state for this product
     */
    public boolean isInAppConsumptionState() {
        // Separate from consumptionState, which holds the purchase's own value rather than this
        // local flag.
        return inAppConsumptionState;
    }

    /**
     * set the item's local consumption state for this product
     *
     * @param state local consumption state
     */
    public void setInAppConsumptionState(boolean state) {
        this.inAppConsumptionState = state;
    }

    /**
     * The item's acknowledgement state
     */
    public double getAcknowledgementState() {
        return acknowledgementState;
    }

    public void setAcknowledgementState(double acknowledgementState) {
        this.acknowledgementState = acknowledgementState;
    }

    /**
     * The consumption state of the purchase
     */
    public double getConsumptionState() {
        return consumptionState;
    }

    public void setConsumptionState(double consumptionState) {
        this.consumptionState = consumptionState;
    }

    /**
     * The order identifier of the transaction
     */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * The purchase state of the order
     */
    public double getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(double purchaseState) {
        this.purchaseState = purchaseState;
    }

    /**
     * The time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)
     */
    public double getPurchaseTimeMillis() {
        return purchaseTimeMillis;
    }

    public void setPurchaseTimeMillis(double purchaseTimeMillis) {
        this.purchaseTimeMillis = purchaseTimeMillis;
    }

    /**
     * The type of purchase of the item
     */
    public double getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(double purchaseType) {
        this.purchaseType = purchaseType;
    }

    /**
     * The region code of the item; the argument is not used
     */
    public String getRegionCode(String none) {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * The item's product identifier; the argument is not used
     */
    public String getPayId(String none) {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    /**
     * the product's price; the argument is not used
     */
    public String getPrice(String none) {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The item's name; the argument is not used
     */
    public String getName(String none) {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The description of the product; the argument is not used
     */
    public String getDesc(String none) {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        // Numeric states print in double form, so a state of 1 shows as 1.0; String fields print
        // as 'null' when unset.
        return "ProductInfo{" +
                "InAppState=" + inAppState +
                ", InAppConsumptionState=" + inAppConsumptionState +
                ", acknowledgementState=" + acknowledgementState +
                ", consumptionState=" + consumptionState +
                ", orderId='" + orderId + '\'' +
                ", purchaseState=" + purchaseState +
                ", purchaseTimeMillis=" + purchaseTimeMillis +
                ", purchaseType=" + purchaseType +
                ", regionCode='" + regionCode + '\'' +
                ", PayId='" + payId + '\'' +
                ", price='" + price + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                '}';
    }
}
