/*
 * Handles the push service's lifecycle callbacks: it logs service creation and destruction, stores
 * each new push token in private shared preferences, and turns data messages into notifications
 * through NotificationHelper. handleFcmServiceMessage reads title, body, message_id and url from
 * the params and picks the kind of notification by whether url is present.
 */
package com.welvaren.net;

import android.content.Context;

import com.welvaren.hw.push.MyFcmListenerService;
import com.welvaren.hw.push.NotificationHelper;
import com.welvaren.utils.Ut;

/**
 * SDK 对推送服务的处理
 */
public class Welvaren {

    private static final String TAG = "Welvaren";
    /** SharedPreferences file and key the push token is kept under */
    public static final String PUSH_FILE = "welvaren_push";
    public static final String KEY_FCM_TOKEN = "fcm_token";

    private static Welvaren instance;

    private Welvaren() {
    }

    public static Welvaren getInstance() {
        if (instance == null) {
            synchronized (Welvaren.class) {
                if (instance == null) {
                    instance = new Welvaren();
                }
            }
        }
        return instance;
    }

    public void handleFcmServiceCreate(Context context) {
        Ut.logBaseI(TAG, "fcm service create");
    }

    public void handleFcmServiceNewToken(Context context, String token) {
        Ut.logBaseI(TAG, "fcm new token");
        // apply writes in the background, and each new token overwrites the last one under the
        // same key.
        context.getSharedPreferences(PUSH_FILE, Context.MODE_PRIVATE).edit().putString(KEY_FCM_TOKEN, token).apply();
    }

    /**
     * Shows a data message's title and body; with a url the tap opens it, else it launches the
     * app. A message with neither title nor body shows nothing.
     */
    public void handleFcmServiceMessage(Context context, SsjjHaiWaiParams params) {
        String title = params.get("title");
        String body = params.get("body");
        if (Ut.isStringEmpty(title) && Ut.isStringEmpty(body)) {
            Ut.logBaseI(TAG, "fcm message without title and body");
            return;
        }
        String messageId = params.get("message_id");
        // Without a message id, the current time in milliseconds is used, so such messages
        // normally get their own notifications instead of replacing one another.
        if (Ut.isStringEmpty(messageId)) {
            messageId = String.valueOf(System.currentTimeMillis());
        }
        String packageName = context.getPackageName();
        int icon = MyFcmListenerService.getPackageIcon(context, packageName);
        String url = params.get("url");
        // An empty url launches this app itself; packageName is also passed along on the url path.
        if (Ut.isStringEmpty(url)) {
            NotificationHelper.getInstance().showOpenAppNotification(context, messageId, icon, title, body, packageName);
        } else {
            NotificationHelper.getInstance().showOpenUrlNotification(context, messageId, icon, title, body, url, packageName);
        }
    }

    public void handleFcmServiceDestroy(Context context) {
        Ut.logBaseI(TAG, "fcm service destroy");
    }
}
