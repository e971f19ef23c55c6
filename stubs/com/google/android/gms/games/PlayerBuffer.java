/* Stand-in for Play Games Services v2's PlayerBuffer: loaded players. */
package com.google.android.gms.games;

import java.util.Iterator;
import java.util.List;

public class PlayerBuffer implements Iterable<Player> {
    private final List<Player> players;

    PlayerBuffer(List<Player> players) {
        this.players = players;
    }

    @Override
    public Iterator<Player> iterator() {
        return players.iterator();
    }

    /** Empties the buffer; players frozen before stay. */
    public void release() {
        players.clear();
    }
}
