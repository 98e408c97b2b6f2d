package com.ey.sdk.google.pay.helper;

import retrofit2.Call;
import retrofit2.Callback;

 class GooglePayApi$16 implements Runnable {
    public final Call call;

    public final Callback callback;

    public GooglePayApi$16(Call call, Callback callback) {
        this.call = call;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.call.clone().enqueue(this.callback);
    }
}
