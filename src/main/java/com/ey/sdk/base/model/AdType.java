package com.ey.sdk.base.model;

/**
 * The ad formats; getAdType is the slot text that the ad events carry.
 */
public enum AdType {
    Banner("banner"),
    Inters("inters"),
    Video("video"),
    Native("native"),
    Template("template"),
    Patch("patch");

    /**
     * This text also builds setting keys: Video reads its unit id from "ad_video_id".
     */
    private final String adType;

    AdType(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }
}
