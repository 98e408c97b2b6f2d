// Stand-in for Play Asset Delivery: hands out the one pack manager of the app.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static AssetPackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AssetPackManager(context.getApplicationContext());
        }
        return instance;
    }

    /** For tests: the next call makes a new manager, for the app of that test. */
    public static void reset() {
        instance = null;
    }
}
