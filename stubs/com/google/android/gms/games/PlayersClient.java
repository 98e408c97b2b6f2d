// Stand-in for Play Games players: the current player is the device's local player, whose id is
// made once per install and kept in the app's SharedPreferences ("play_games", key "player_id").
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class PlayersClient {
    private final Context context;

    PlayersClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Player> getCurrentPlayer() {
        SharedPreferences prefs = context.getSharedPreferences("play_games", Context.MODE_PRIVATE);
        String playerId;
        synchronized (PlayersClient.class) {
            playerId = prefs.getString("player_id", null);
            if (playerId == null) {
                playerId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("player_id", playerId).commit();
            }
        }
        TaskCompletionSource<Player> source = new TaskCompletionSource<>();
        source.setResult(new Player(playerId, "Player " + playerId.substring(0, 6)));
        return source.getTask();
    }
}
