/*
 * Signs the player in with Google Sign-In. init keeps the application context and builds a sign-in
 * client. updateClientIds stores the web client id and rebuilds the client, so later logins ask
 * for an id token. login starts the sign-in activity with RC_SIGN_IN, and the host activity must
 * pass its activity result to onLoginResult, which reads the account and answers the callback.
 * logout signs out of the client, and release drops the client and context, after which login
 * reports not init until init runs again.
 */
package com.welvaren.third.google.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.welvaren.third.base.interfaces.ILogin;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;
import com.welvaren.utils.Ut;

/**
 * Google 登录
 */
public class GoogleLoginImpl implements ILogin {

    /**
     * The request code that login starts the sign-in activity with; onLoginResult ignores results
     * carrying any other code, so the host can forward every activity result.
     */
    public static final int RC_SIGN_IN = 9001;

    private Context context;
    private GoogleSignInClient signInClient;
    /**
     * Empty until updateClientIds. While it is empty, buildClient asks for no id token, so idToken
     * in the login result is null.
     */
    private String webClientId = "";

    @Override
    public boolean init(Context context, DataMap map, ResultCallback callback) {
        // The application context outlives any activity, so the client built from it does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        buildClient();
        return true;
    }

    /**
     * The web client id is the audience of the account's id token. The Android client id is
     * matched by Google from the app's package and signature, so it is not sent.
     */
    public void updateClientIds(String webClientId, String androidClientId) {
        this.webClientId = webClientId;
        // Before init there is no context to build with, so the id is only stored and is applied
        // when init builds the client.
        if (context != null) {
            buildClient();
        }
    }

    private void buildClient() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();
        if (!Ut.isStringEmpty(webClientId)) {
            builder.requestIdToken(webClientId);
        }
        signInClient = GoogleSignIn.getClient(context, builder.build());
    }

    @Override
    public void login(Activity activity, DataMap map, ResultCallback callback) {
        if (signInClient == null) {
            if (callback != null) {
                callback.onCallback(1, "google login not init", new DataMap());
            }
            return;
        }
        // The outcome arrives in the activity's onActivityResult, not here; on a successful launch
        // this method never answers the callback.
        activity.startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Code 0 with the account's id, idToken, email and displayName; 2 when the player cancelled;
     * 1 for any other failure.
     */
    @Override
    public void onLoginResult(int requestCode, int resultCode, Intent data, ResultCallback callback) {
        // With a null callback the method returns before reading the intent, so a failure is not
        // logged either.
        if (requestCode != RC_SIGN_IN || callback == null) {
            return;
        }
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            DataMap result = new DataMap();
            result.put("id", account.getId());
            result.put("idToken", account.getIdToken());
            result.put("email", account.getEmail());
            result.put("displayName", account.getDisplayName());
            callback.onCallback(0, "google login success", result);
        } catch (ApiException e) {
            Ut.logBaseE("GoogleLoginImpl", "google login failed: " + e.getStatusCode());
            // e.g. status SIGN_IN_CANCELLED gives code 2, and any other status, such as a network
            // error, gives 1.
            int code = e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ? 2 : 1;
            callback.onCallback(code, "google login failed: " + e.getMessage(), new DataMap());
        }
    }

    @Override
    public void logout() {
        if (signInClient != null) {
            signInClient.signOut();
        }
    }

    public void release() {
        // Afterwards login answers "google login not init" and logout does nothing, until init
        // runs again.
        signInClient = null;
        context = null;
    }
}
