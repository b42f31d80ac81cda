/*
 * Stand-in for Play Games Services v2 (not served here): keeps each board's submitted scores for
 * the process and answers the UI calls with plain Intents naming the boards to show.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    public static final Map<String, List<Long>> scores = new HashMap<>();

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId));
    }

    /**
     * Every score is kept here; Play Games keeps only the player's best.
     */
    public void submitScore(String leaderboardId, long score) {
        synchronized (scores) {
            scores.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
        }
    }
}
