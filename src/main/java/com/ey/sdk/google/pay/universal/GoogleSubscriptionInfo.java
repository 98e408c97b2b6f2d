package com.ey.sdk.google.pay.universal;

/**
 * The state of one subscription: its expiry time in seconds and whether it is still valid.
 */
public class GoogleSubscriptionInfo {
    public String productId;
    /**
     * In seconds, like SubScription.expireTime. Times 1000 gives milliseconds, for example 60 s is
     * 60,000 ms.
     */
    public long expireTime;
    /**
     * Kept as it is given. Nothing here checks it against expireTime.
     */
    public boolean expireVaild;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isExpireVaild() {
        return expireVaild;
    }

    public void setExpireVaild(boolean expireVaild) {
        this.expireVaild = expireVaild;
    }

    @Override
    public String toString() {
        return "GoogleSubscriptionInfo{" +
                "productId='" + productId + '\'' +
                ", expireTime=" + expireTime +
                ", expireVaild=" + expireVaild +
                '}';
    }
}
