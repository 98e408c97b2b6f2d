// Stand-in for the Play Games SDK entry point: there is no service to start, so it logs the call.
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public class PlayGamesSdk {
    public static void initialize(Context context) {
        Log.i(PlayGames.TAG, "Play Games initialized for " + context.getPackageName());
    }
}
