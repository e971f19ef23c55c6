/*
 * Sets up Firebase App Check with the Play Integrity provider and fetches App Check tokens for the
 * game. init installs the provider factory and reports success at once, without waiting on any
 * network call. getIntegrityToken should come after init, so that its tokens come from that
 * provider. The token request is asynchronous and answers through separate success and failure
 * listeners.
 */
package com.welvaren.third.google.core;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appcheck.AppCheckToken;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.welvaren.third.base.interfaces.ThirdPartyPlugin;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;

/**
 * Firebase App Check（Play Integrity）
 */
public class GoogleIntegrityImpl implements ThirdPartyPlugin {

    @Override
    public boolean init(Context context, DataMap map, ResultCallback callback) {
        // Installing the factory is synchronous; the immediate code 0 only means the provider is
        // set, not that a token can be obtained.
        FirebaseAppCheck.getInstance().installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
        if (callback != null) {
            callback.onCallback(0, "integrity init success", new DataMap());
        }
        return true;
    }

    /**
     * Code 0 with the App Check token under "token", or 1 with the failure.
     */
    public void getIntegrityToken(Context context, final ResultCallback callback) {
        // false asks App Check not to force a refresh, so a cached token that is still valid can
        // be returned.
        FirebaseAppCheck.getInstance().getAppCheckToken(false)
                .addOnSuccessListener(new OnSuccessListener<AppCheckToken>() {
                    @Override
                    public void onSuccess(AppCheckToken token) {
                        DataMap result = new DataMap();
                        result.put("token", token.getToken());
                        if (callback != null) {
                            callback.onCallback(0, "get integrity token success", result);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A null callback drops the result on both paths.
                        if (callback != null) {
                            callback.onCallback(1, "get integrity token failed: " + e.getMessage(), new DataMap());
                        }
                    }
                });
    }
}
