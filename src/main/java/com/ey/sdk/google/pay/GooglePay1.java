package com.ey.sdk.google.pay;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.EasyParams;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.plugin.itf.base.IBChannel;
import com.ey.sdk.google.pay.helper.GoogleClient;
import com.ey.sdk.google.pay.helper.GooglePayApi;
import com.ey.sdk.google.pay.net.NetWorkUtils;

/**
 * The channel that pays through GooglePayApi (consume before pay, subscription replacement and
 * server acknowledge). No save games: login answers an empty UserInfo.
 */
public class GooglePay1 extends IBChannel {

    /**
     * The package name, sent to the payment server; set in init.
     */
    public static String o;

    public Activity activity;
    public IChannelListener channelListener;

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setChannelListener(IChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    @Override
    public void init(Context context, EasyParams params) {
        // Overwrites the activity from onCreate. The context must be an Activity, or the cast
        // throws.
        activity = (Activity) context;
        o = context.getPackageName();
        // A missing "base_url" setting gives "".
        NetWorkUtils.baseUrl = params.getString("base_url");
        // channelListener is already set here, because EasyPlatform calls setChannelListener
        // before init.
        GooglePayApi.getInstance().setChannelListener(channelListener);
        // A failed connection is only logged; nothing here retries it.
        GoogleClient.getInstance().connect(activity, new GoogleClient.GoogleClientListener() {
            @Override
            public void onConnectSuccess(BillingClient client) {
                Log.d("GooglePay1 billing connected");
            }

            @Override
            public void onConnectFailed() {
                Log.e("GooglePay1 billing connect failed");
            }
        });
    }

    @Override
    public void login() {
        // Without a listener, login reports nothing.
        if (channelListener != null) {
            channelListener.onLoginResult(new UserInfo());
        }
    }

    @Override
    public void pay(EasyOrder order) {
        GooglePayApi.getInstance().pay(activity, order);
    }
}
