package com.ey.sdk.base.listener;

import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;

/**
 * The game's listener for every SDK result.
 */
public interface EeayListener {
    void onPaySuccess(EasyOrder order);

    void onPayFailed(EasyOrder order);

    void onQueryResult(String type, boolean result);

    void onLoginResult(UserInfo userinfo);

    void onGameSaveResult(boolean result, String msg);

    void onGameDataResult(boolean result, String msg);

    /**
     * type is the asset pack status as decimal text. msg is JSON with name, downloaded and total.
     */
    void onPadResult(String type, String msg);
}
