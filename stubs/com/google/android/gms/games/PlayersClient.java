// Stand-in for Play Games players: the current player is the device's local player, whose id is
// made once per install and kept in the app's SharedPreferences ("play_games", key "player_id").
// A test's call may take the device offline: the request then fails with a network error, later,
// on the main looper, as a request that times out does.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class PlayersClient {
    static final int NETWORK_ERROR = 7;
    private static boolean offline;
    private final Context context;

    PlayersClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Test hook: whether the device is offline (false after a reset). */
    public static synchronized void setOffline(boolean off) {
        offline = off;
    }

    public Task<Player> getCurrentPlayer() {
        final TaskCompletionSource<Player> source = new TaskCompletionSource<>();
        synchronized (PlayersClient.class) {
            if (offline) {
                new Handler(Looper.getMainLooper()).post(
                        () -> source.setException(new ApiException(NETWORK_ERROR, "Network error")));
                return source.getTask();
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("play_games", Context.MODE_PRIVATE);
        String playerId;
        synchronized (PlayersClient.class) {
            playerId = prefs.getString("player_id", null);
            if (playerId == null) {
                playerId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("player_id", playerId).commit();
            }
        }
        source.setResult(new Player(playerId, "Player " + playerId.substring(0, 6)));
        return source.getTask();
    }
}
