package com.ey.sdk.base.listener.base;

/**
 * Ad events; each carries the slot text of the ad's type.
 */
public interface BaseAdListener {
    /**
     * EasyAdPlaform calls these without a null check, so set the listener before init.
     */
    void onAdShow(String adSlot);

    void onAdReady(String adSlot);

    void onAdClick(String adSlot);

    void onAdClose(String adSlot);

    void onAdReward(String adSlot);
}
