package com.ey.sdk.google.pay.helper;

/**
 * One subscription as the payment server reports it; expireTime is in seconds, startTimeMillis
 * in milliseconds.
 */
public class SubScription {
    /**
     * These states are held as double, so toString prints a state of 1 as 1.0.
     */
    public double acknowledgementState;
    public boolean autoRenewing;
    public String countryCode;
    /**
     * This is in seconds while startTimeMillis is in milliseconds. Multiply by 1000 before
     * comparing the two, for example 1,000 s is 1,000,000 ms.
     */
    public long expireTime;
    public String productId;
    public String orderId;
    public double paymentState;
    public String priceCurrencyCode;
    public double purchaseType;
    public long startTimeMillis;
    /**
     * GoogleSubscriptionInfo uses the same spelling, expireVaild. A rename has to change both
     * classes and their setters.
     */
    public boolean expireVaild;

    public double getAcknowledgementState() {
        return acknowledgementState;
    }

    public void setAcknowledgementState(double acknowledgementState) {
        this.acknowledgementState = acknowledgementState;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentState(double paymentState) {
        this.paymentState = paymentState;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setPurchaseType(double purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setExpireVaild(boolean expireVaild) {
        this.expireVaild = expireVaild;
    }

    /**
     * Lists every field, so a log line of this object carries the order id and the country code.
     */
    @Override
    public String toString() {
        return "SubScription{" +
                "acknowledgementState=" + acknowledgementState +
                ", autoRenewing=" + autoRenewing +
                ", countryCode='" + countryCode + '\'' +
                ", expireTime=" + expireTime +
                ", productId='" + productId + '\'' +
                ", orderId='" + orderId + '\'' +
                ", paymentState=" + paymentState +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", purchaseType=" + purchaseType +
                ", startTimeMillis=" + startTimeMillis +
                ", expireVaild=" + expireVaild +
                '}';
    }
}
