package com.ey.sdk.base.common.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class ResourceUtils {

    /**
     * Looks up a string of the app by its R name, e.g. "R.string.please_sign_in"; "" when there is none.
     */
    public static String getString(Context context, String name) {
        // Only the last two dot-separated parts count: "R.string.please_sign_in" gives type
        // "string" and name "please_sign_in".
        String[] parts = name.split("\\.");
        int id = context.getResources().getIdentifier(parts[parts.length - 1], parts[parts.length - 2], context.getPackageName());
        // getIdentifier answers 0 when the app's own package has no such resource.
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * A toast must be built on the UI thread, so any thread may call this.
     */
    public static void showTipStr(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
