/*
 * Stand-in for Play Games Services v2 (not served here): there is one player; while a test sets
 * offline, looking the player up fails as with no network.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class PlayersClient {
    public static boolean offline;

    public Task<Player> getCurrentPlayer() {
        if (offline)
            return Tasks.forException(new IOException("network error"));
        return Tasks.forResult(new Player("player1", "Player One"));
    }
}
