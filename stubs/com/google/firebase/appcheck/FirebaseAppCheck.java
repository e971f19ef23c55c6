/*
 * Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck), whose tokens Firebase's
 * servers mint after the device's attestation. Here a token is minted once a provider is
 * installed, kept for an hour, and minted again when forced or expired.
 */
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAppCheck {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final FirebaseAppCheck INSTANCE = new FirebaseAppCheck();

    private AppCheckProviderFactory factory;
    private AppCheckToken token;

    public static FirebaseAppCheck getInstance() {
        return INSTANCE;
    }

    public synchronized void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.factory = factory;
        token = null;
    }

    public synchronized Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        if (factory == null) {
            return Tasks.forException(new IllegalStateException("No AppCheckProvider installed."));
        }
        if (forceRefresh || token == null || token.getExpireTimeMillis() <= System.currentTimeMillis()) {
            token = new AppCheckToken(UUID.randomUUID().toString(), System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        }
        return Tasks.forResult(token);
    }
}
