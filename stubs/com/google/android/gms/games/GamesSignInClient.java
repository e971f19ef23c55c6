/*
 * Stand-in for Play Games Services v2's GamesSignInClient. signIn stands for the player signing in
 * on the Play Games screen; the server auth code is a new one-time code per request.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

public class GamesSignInClient {
    /** status code of a call that needs a signed-in player */
    public static final int SIGN_IN_REQUIRED = 4;

    private final PlayGames.State state;

    GamesSignInClient(PlayGames.State state) {
        this.state = state;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(state.authenticated));
    }

    public Task<AuthenticationResult> signIn() {
        state.authenticated = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<AuthResponse> requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List<AuthScope> scopes) {
        if (!state.authenticated) {
            return Tasks.forException(new ApiException(SIGN_IN_REQUIRED, "Player is not signed in"));
        }
        return Tasks.forResult(new AuthResponse("4/" + UUID.randomUUID()));
    }
}
