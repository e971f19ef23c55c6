/*
 * Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2), whose work
 * is done by the Play Games app and Google's servers. The player's state (sign-in, achievements,
 * scores, events, friends) is kept per application in memory: what is submitted is what a later
 * load or screen shows. addFriend is the host's side: the friends of the signed-in player.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayGames {

    static final class State {
        volatile boolean authenticated;
        String sessionId;
        final Set<String> unlocked = ConcurrentHashMap.newKeySet();
        final Map<String, Integer> steps = new ConcurrentHashMap<>();
        final Map<String, Long> scores = new ConcurrentHashMap<>();
        final Map<String, Long> events = new ConcurrentHashMap<>();
        final List<Player> friends = new ArrayList<>();
    }

    private static final Map<Context, State> STATES = new WeakHashMap<>();

    private PlayGames() {
    }

    static synchronized State state(Context context) {
        State state = STATES.get(context.getApplicationContext());
        if (state == null) {
            state = new State();
            STATES.put(context.getApplicationContext(), state);
        }
        return state;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(state(activity));
    }

    public static RecallClient getRecallClient(Activity activity) {
        return new RecallClient(state(activity));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(state(activity));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient(state(activity));
    }

    public static EventsClient getEventsClient(Activity activity) {
        return new EventsClient(state(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(state(activity));
    }

    public static void addFriend(Context context, String playerId, String displayName) {
        state(context).friends.add(new Player(playerId, displayName));
    }
}
