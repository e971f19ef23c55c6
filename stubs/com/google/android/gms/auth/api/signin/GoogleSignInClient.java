/* Stand-in for Google Sign-In's client (play-services-auth): its screen is the account chooser. */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The latest getSignInIntent call from any client sets the id token audience, and signOut only
 * clears that audience.
 */
public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.requestedServerClientId = options.serverClientId;
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
    }

    public Task<Void> signOut() {
        GoogleSignIn.requestedServerClientId = null;
        return Tasks.forResult(null);
    }
}
