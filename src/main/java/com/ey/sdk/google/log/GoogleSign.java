package com.ey.sdk.google.log;

import android.app.Activity;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.google.pay.tools.GoogleSaveGame;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

public class GoogleSign {
    /**
     * Play Games sign-in client, created in init
     */
    public GamesSignInClient signInClient;
    public Activity activity;
    public IChannelListener listener;

    /**
     * Check whether the player is already authenticated with Play Games.
     * On success the player info is passed to the listener and the save game is connected;
     * otherwise the listener gets an empty UserInfo and the save game is disconnected.
     */
    public final void silentSignIn() {
        if (signInClient != null) {
            Log.d("silentSignIn ================================== begin");
            // Runs asynchronously on completion; nothing is reported if signInClient is still
            // null, so init must come first.
            signInClient.isAuthenticated().addOnCompleteListener(task -> {
                try {
                    boolean isAuthenticated =
                            (task.isSuccessful() && task.getResult().isAuthenticated());
                    if (isAuthenticated) {
                        Log.d("google play game service login successfully.");
                        // Continue with Play Games Services
                        PlayGames.getPlayersClient(activity).getCurrentPlayer()
                                .addOnCompleteListener(playerTask -> {
                                    // A failed player request is reported as no login, the same
                                    // way as the catch below.
                                    if (!playerTask.isSuccessful()) {
                                        Log.d("silentSignIn ================================== failure msg \uff1a " + playerTask.getException());
                                        if (listener != null) {
                                            listener.onLoginResult(new UserInfo());
                                        }
                                        GoogleSaveGame.getInstance().onDisconnected();
                                        return;
                                    }
                                    String playerId = playerTask.getResult().getPlayerId();
                                    String playerName = playerTask.getResult().getDisplayName();
                                    Log.d("google play game service login result. playerID:" + playerId + ";playerName:" + playerName);
                                    Log.d("silentSignIn ================================== success");
                                    if (listener != null) {
                                        UserInfo userInfo = new UserInfo();
                                        userInfo.setUid(playerId);
                                        userInfo.setName(playerName);
                                        // The listener is told first, then the save game is
                                        // connected with the same player id.
                                        listener.onLoginResult(userInfo);
                                    }
                                    GoogleSaveGame.getInstance().onConnected(playerId);
                                });
                    } else {
                        if (listener != null) {
                            // An empty UserInfo signals no login; callers tell failure apart from
                            // success by its unset uid and name.
                            listener.onLoginResult(new UserInfo());
                        }
                        GoogleSaveGame.getInstance().onDisconnected();
                    }
                } catch (Exception ex) {
                    // Any exception while checking the result is reported the same way as a
                    // not-authenticated player.
                    Log.d("silentSignIn ================================== failure msg \uff1a " + ex.getMessage());
                    if (listener != null) {
                        listener.onLoginResult(new UserInfo());
                    }
                    GoogleSaveGame.getInstance().onDisconnected();
                }
            });
        }
    }

    /**
     * Init the Play Games SDK and the sign-in client
     *
     */
    public void init(Activity activity, IChannelListener listener) {
        this.activity = activity;
        this.listener = listener;
        Log.d("begin to init google play game service sdk...");
        //Initialize the Play Games Android SDK;
        PlayGamesSdk.initialize(activity.getApplicationContext());
        signInClient = PlayGames.getGamesSignInClient(activity);
    }

    public void onResume() {
        // Each resume repeats the check, so the listener may get onLoginResult many times per
        // session.
        silentSignIn();
    }

    /**
     * Runs the silent sign-in check
     */
    public void startSignInIntent() {
        // This does not show an interactive sign-in screen; it runs the same silent check as
        // onResume.
        silentSignIn();
    }
}
