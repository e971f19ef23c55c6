/*
 * Wraps Firebase Cloud Messaging for the game through a lazily created singleton that fetches the
 * device's registration token and subscribes to or unsubscribes from topics. Each call is
 * asynchronous and reports through a ResultCallback, with code 0 on success or 1 on failure and a
 * message. A token comes back in the DataMap. Both topic calls share one completion handler,
 * answer, which builds its message from the action text, so the two report alike.
 */
package com.welvaren.third.google.core;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;
import com.welvaren.utils.Ut;

/**
 * Firebase 推送：token 与主题订阅
 */
public class FirebaseManager {

    private static FirebaseManager instance;

    private FirebaseManager() {
    }

    public static FirebaseManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check inside the lock
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (FirebaseManager.class) {
                if (instance == null) {
                    instance = new FirebaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets nothing up: the other methods reach FirebaseMessaging directly, so none of them depends
     * on this having run.
     */
    public boolean init(Context context) {
        Ut.logBaseI("FirebaseManager", "firebase push init");
        return true;
    }

    /**
     * Code 0 with the registration token under "token", or 1 with the failure.
     */
    public void getToken(final ResultCallback callback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A null callback still lets the token request run; only the reply is dropped.
                if (callback == null) {
                    return;
                }
                if (task.isSuccessful()) {
                    DataMap result = new DataMap();
                    result.put("token", task.getResult());
                    callback.onCallback(0, "get token success", result);
                } else {
                    callback.onCallback(1, "get token failed: " + task.getException().getMessage(), new DataMap());
                }
            }
        });
    }

    public void subscribeTopic(String topic, ResultCallback callback) {
        // For topic "news" the message becomes "subscribe news success" or "subscribe news failed:
        // " followed by the exception message.
        answer(FirebaseMessaging.getInstance().subscribeToTopic(topic), "subscribe " + topic, callback);
    }

    public void unsubscribeTopic(String topic, ResultCallback callback) {
        answer(FirebaseMessaging.getInstance().unsubscribeFromTopic(topic), "unsubscribe " + topic, callback);
    }

    /**
     * Shared by subscribe and unsubscribe: a null callback drops the reply, otherwise the finished
     * task maps to code 0 or 1 with the action in front of the message, and the data map is always
     * empty.
     */
    private void answer(Task<Void> task, final String action, final ResultCallback callback) {
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> done) {
                if (callback == null) {
                    return;
                }
                if (done.isSuccessful()) {
                    callback.onCallback(0, action + " success", new DataMap());
                } else {
                    callback.onCallback(1, action + " failed: " + done.getException().getMessage(), new DataMap());
                }
            }
        });
    }
}
