/*
 * Stand-in for Play Games Services v2's AchievementsClient. The achievements screen's intent
 * carries what it shows: the unlocked ids and the steps of incremental ones.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";
    public static final String EXTRA_STEPS = "steps";

    private final PlayGames.State state;

    AchievementsClient(PlayGames.State state) {
        this.state = state;
    }

    public void unlock(String id) {
        state.unlocked.add(id);
    }

    public void increment(String id, int numSteps) {
        state.steps.merge(id, numSteps, Integer::sum);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS)
                .putExtra(EXTRA_UNLOCKED, new ArrayList<>(state.unlocked))
                .putExtra(EXTRA_STEPS, new HashMap<>(state.steps)));
    }
}
