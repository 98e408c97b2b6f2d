package com.ey.sdk.base.common.log;

/**
 * The SDK's log: android.util.Log with one default tag for the one-argument forms.
 */
public class Log {
    /**
     * The one-argument forms use this tag; the two-argument forms take the caller's tag instead.
     */
    public static final String TAG = "EasySDK";

    /**
     * String.valueOf turns a null message into the text "null", so every form accepts null.
     */
    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
