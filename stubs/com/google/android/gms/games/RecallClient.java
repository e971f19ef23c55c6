/* Stand-in for Play Games Services v2's RecallClient: one session id per signed-in player. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * The session id is a random UUID made on the first signed-in call and kept only in memory for the
 * app process.
 */
public class RecallClient {
    private final PlayGames.State state;

    RecallClient(PlayGames.State state) {
        this.state = state;
    }

    public Task<RecallAccess> requestRecallAccess() {
        synchronized (state) {
            if (!state.authenticated) {
                return Tasks.forException(new ApiException(GamesSignInClient.SIGN_IN_REQUIRED, "Player is not signed in"));
            }
            if (state.sessionId == null) {
                state.sessionId = UUID.randomUUID().toString();
            }
            return Tasks.forResult(new RecallAccess(state.sessionId));
        }
    }
}
