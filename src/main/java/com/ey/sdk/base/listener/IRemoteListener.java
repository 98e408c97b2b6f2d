package com.ey.sdk.base.listener;

import org.json.JSONObject;

public interface IRemoteListener {
    /**
     * EasyPlatform.reqRemoteConfig passes a fresh copy, so changes stay with the caller.
     */
    void onResult(JSONObject jsonObject);
}
