// Stand-in for the Unity engine's message bridge: each message is written to the log under the
// tag "Unity" as "object.method: text", where tests and the start example read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String object, String method, String text) {
        Log.i(TAG, object + "." + method + ": " + text);
    }
}
