/*
 * Forwards each FCM service event to the Welvaren singleton, together with the application
 * context. These events are creation, a new token, an incoming message and destruction. Before an
 * incoming message is passed on, convertToParams copies its data map key by key into an
 * SsjjHaiWaiParams.
 */
package com.welvaren.hw.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.net.Welvaren;

public class SsjjFireBaseService extends FirebaseMessagingService {

    private static final String TAG = "SsjjFireBaseService";

    /**
     * A null message or null data yields an empty params object rather than null, so
     * handleFcmServiceMessage receives a new, non-null object in either case.
     */
    private SsjjHaiWaiParams convertToParams(RemoteMessage remoteMessage){
        SsjjHaiWaiParams params = new SsjjHaiWaiParams();
        if (remoteMessage == null || remoteMessage.getData() == null) {
            return params;
        }
        for (String key : remoteMessage.getData().keySet()) {
            params.add(key,remoteMessage.getData().get(key));
        }
        return params;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The base service is created first, and only then is Welvaren notified.
        Welvaren.getInstance().handleFcmServiceCreate(getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Welvaren.getInstance().handleFcmServiceNewToken(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            Log.i(TAG, "onMessageReceived: remoteMessage 为空");
            return;
        }
        Welvaren.getInstance().handleFcmServiceMessage(getApplicationContext(), convertToParams(remoteMessage));
    }

    @Override
    public void onDestroy() {
        // Welvaren is notified before super.onDestroy, so it runs before the base service's
        // teardown.
        Welvaren.getInstance().handleFcmServiceDestroy(getApplicationContext());
        super.onDestroy();
    }
}
