/*
 * Stand-in for Play Games Services v2's LeaderboardsClient: a leaderboard keeps the player's best
 * score, which its screen's intent carries.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Every leaderboard keeps the highest score here, even where the real leaderboard ranks lower
 * scores as better.
 */
public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final String EXTRA_SCORE = "score";

    private final PlayGames.State state;

    LeaderboardsClient(PlayGames.State state) {
        this.state = state;
    }

    public void submitScore(String leaderboardId, long score) {
        state.scores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        Long score = state.scores.get(leaderboardId);
        if (score != null) {
            intent.putExtra(EXTRA_SCORE, score.longValue());
        }
        return Tasks.forResult(intent);
    }
}
