/*
 * Stand-in for Play Games Services v2 (not served here): keeps unlocked achievements and the
 * steps of incremented ones for the process; the UI call answers a plain Intent.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    public static final Set<String> unlocked = new HashSet<>();
    public static final Map<String, Integer> steps = new HashMap<>();

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void unlock(String id) {
        synchronized (unlocked) {
            unlocked.add(id);
        }
    }

    /**
     * Steps add up uncapped here; Play Games stops at the achievement's total steps.
     */
    public void increment(String id, int numSteps) {
        synchronized (steps) {
            steps.merge(id, numSteps, Integer::sum);
        }
    }
}
