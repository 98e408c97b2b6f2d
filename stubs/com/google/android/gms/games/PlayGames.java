// Stand-in for Play Games: hands out the sign-in, players and saved-games clients of an activity.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    static final String TAG = "PlayGames";

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(activity);
    }
}
