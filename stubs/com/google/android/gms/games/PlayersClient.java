/* Stand-in for Play Games Services v2 (not served here): there is one player. */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player("player1", "Player One"));
    }
}
