// Stand-in for the mod loader's native start: it only logs the call.
package com.android.unitmdf;

import android.app.Activity;
import android.util.Log;

public class UnityPlayerNative {
    public static void Init(Activity activity) {
        Log.i("ModLoader", "UnityPlayerNative.Init " + activity);
    }
}
