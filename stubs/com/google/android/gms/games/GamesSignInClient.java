// Stand-in for Play Games sign-in: the device's local player is signed in unless a test's call
// signs it out.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GamesSignInClient {
    private static boolean signedOut;

    GamesSignInClient() {
    }

    /** Test hook: whether the local player is signed out (false after a reset). */
    public static synchronized void setSignedOut(boolean out) {
        signedOut = out;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        TaskCompletionSource<AuthenticationResult> source = new TaskCompletionSource<>();
        synchronized (GamesSignInClient.class) {
            source.setResult(new AuthenticationResult(!signedOut));
        }
        return source.getTask();
    }
}
