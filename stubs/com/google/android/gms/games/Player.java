/* Stand-in for Play Games Services v2's Player. */
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    /** A copy that outlives its buffer. */
    public Player freeze() {
        return new Player(playerId, displayName);
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
