/*
 * Stand-in for Play Games Services v2's PlayersClient: the friends are those the host added
 * through PlayGames.addFriend; the profile screen's intent names the player it compares with.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class PlayersClient {
    public static final String ACTION_SHOW_PROFILE = "com.google.android.gms.games.SHOW_PROFILE";
    public static final String EXTRA_PLAYER_ID = "playerId";

    private final PlayGames.State state;

    PlayersClient(PlayGames.State state) {
        this.state = state;
    }

    public Task<Intent> getCompareProfileIntent(String otherPlayerId) {
        return Tasks.forResult(new Intent(ACTION_SHOW_PROFILE).putExtra(EXTRA_PLAYER_ID, otherPlayerId));
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        ArrayList<Player> friends = new ArrayList<>(state.friends.subList(0, Math.min(pageSize, state.friends.size())));
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(friends)));
    }
}
