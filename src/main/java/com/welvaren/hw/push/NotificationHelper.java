/*
 * Posts push notifications whose tap either opens a url in a viewing app or launches an app's
 * launcher screen. Both public methods build the tap intent and hand it to show. show creates the
 * channel on Android 8 and later, picks the icon, and posts under an id derived from the message
 * id. The same id is the pending intent's request code, so notifications for different messages
 * keep separate tap intents.
 */
package com.welvaren.hw.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * 推送通知：点击打开网页或启动应用
 */
public class NotificationHelper {

    /**
     * Every post goes to this single channel, which is created on each post from Android 8 on; an
     * existing channel keeps its settings.
     */
    private static final String CHANNEL_ID = "welvaren_push";
    private static NotificationHelper instance;

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    public void showOpenUrlNotification(Context context, String messageId, int icon, String title,
                                        String description, String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        show(context, messageId, icon, title, description, intent);
    }

    /**
     * The tap launches packageName's launcher screen; without one the notification opens nothing.
     */
    public void showOpenAppNotification(Context context, String messageId, int icon, String title,
                                        String description, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        show(context, messageId, icon, title, description, intent);
    }

    /**
     * Posts under the message id's hash, so a repeated message replaces its notification. An icon
     * of 0 takes the platform's default app icon, as a notification needs a small icon.
     */
    private void show(Context context, String messageId, int icon, String title, String description, Intent tap) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // String.valueOf turns a null id into "null", so all null ids share one notification slot.
        int id = String.valueOf(messageId).hashCode();
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true);
        if (tap != null) {
            // The new-task flag is needed to start an activity from a context that is not an
            // activity, such as a service.
            tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
            // request code, so a repeated message taps through to its latest target.
            builder.setContentIntent(PendingIntent.getActivity(context, id, tap,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }
}
