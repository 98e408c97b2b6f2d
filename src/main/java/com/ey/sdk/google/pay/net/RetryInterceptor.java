package com.ey.sdk.google.pay.net;

import com.ey.sdk.base.common.log.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a request again when it fails with an IOException, up to MAX_RETRY more times; the last
 * failure is thrown. A response of any status is returned as it is.
 */
public class RetryInterceptor implements Interceptor {
    public static final int MAX_RETRY = 3;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int retry = 0;
        // With MAX_RETRY 3, a request is sent at most 4 times: the first try and three retries.
        while (true) {
            try {
                // Calling proceed more than once works only in an application interceptor. OkHttp
                // rejects a second call from a network interceptor.
                return chain.proceed(request);
            } catch (IOException e) {
                if (retry >= MAX_RETRY) {
                    throw e;
                }
                retry++;
                Log.w("RetryInterceptor retry #" + retry + " " + request.url() + ": " + e);
            }
        }
    }
}
