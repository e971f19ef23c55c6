/*
 * Exposes Firebase messaging to the plugin host by forwarding init, token retrieval and topic
 * subscribe or unsubscribe to the FirebaseManager singleton, which holds all state; invoke returns
 * false for every key.
 */
package com.welvaren.third.google.core;

import android.content.Context;

import com.welvaren.third.data.DataMap;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.base.interfaces.ThirdPartyPlugin;

public class GooglePushImpl implements ThirdPartyPlugin {

    @Override
    public boolean init(final Context context, DataMap map, ResultCallback callback) {
        // Succeeds exactly when FirebaseManager.init reports success for this context.
        return FirebaseManager.getInstance().init(context);
    }

    public boolean invoke(String key, DataMap map, ResultCallback callback) {
        return false;
    }

    /**
     * google 获取fb的pushtoken
     * @param callback
     */
    public void getFirebaseToken(final ResultCallback callback) {
        // The token or error reaches the given callback from FirebaseManager.
        FirebaseManager.getInstance().getToken(callback);
    }

    /**
     * google 主题订阅
     * @param topic
     * @param callback
     */
    public void firebasePushSubscribe(String topic, final ResultCallback callback) {
        FirebaseManager.getInstance().subscribeTopic(topic, callback);
    }

    /**
     * google 主题取消订阅
     * @param topic
     * @param callback
     */
    public void firebasePushUnsubscribe(String topic, final ResultCallback callback) {
        FirebaseManager.getInstance().unsubscribeTopic(topic, callback);
    }

}
