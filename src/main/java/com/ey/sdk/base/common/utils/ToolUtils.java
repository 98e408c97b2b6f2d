package com.ey.sdk.base.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

public class ToolUtils {

    /**
     * A new order id on each call: the time in milliseconds and a random part.
     */
    public static String orderrGenerator() {
        // Example: 1700000000000 plus "3f2a9c1b7d4e" gives 25 characters. Two calls in the same
        // millisecond differ only in the random part.
        return System.currentTimeMillis() + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public static boolean getIsNetworkAvailable(Context context) {
        // A null context or a missing connectivity service counts as offline.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
