/*
 * Stand-in for Play Games Services v2's FriendsResolutionRequiredException: loading friends needs
 * the player's consent, asked on the screen of the resolution.
 */
package com.google.android.gms.games;

import android.app.PendingIntent;

import com.google.android.gms.common.api.ApiException;

public class FriendsResolutionRequiredException extends ApiException {
    private final PendingIntent resolution;

    public FriendsResolutionRequiredException(PendingIntent resolution) {
        super(6, "Friends list consent required");
        this.resolution = resolution;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
