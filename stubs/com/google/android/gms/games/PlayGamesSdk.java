/* Stand-in for Play Games Services v2's PlayGamesSdk: sets up the player's state for the app. */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        PlayGames.state(context);
    }
}
