package com.ey.sdk.base.listener;

import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;

/**
 * What a channel reports back to the platform.
 */
public interface IChannelListener {
    void onLoginResult(UserInfo userInfo);

    void onPaySuccess(EasyOrder order);

    /**
     * EasyPlatform only logs msg; the game's listener gets the order alone.
     */
    void onPayFailed(EasyOrder order, String msg);

    void onQueryResult(String type, boolean result);

    void onGameSaveResult(boolean result, String msg);

    void onGameDataResult(boolean result, String msg);
}
