/*
 * Handles incoming FCM messages by logging their metadata and turning some data payloads into a
 * notification through NotificationHelper. Only payloads with a trigger_operation key produce a
 * notification; all other messages are only logged. For those payloads it looks up this app's own
 * icon with getPackageIcon. It then picks either the URL-opening or the app-opening notification
 * from trigger_operation and url.
 */
package com.welvaren.hw.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyFcmListenerService";

    // 获取APP的icon
    public static int getPackageIcon(Context context, String targetPackageName) {
        // 获取设备上安装的所有 APP
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        // A null or empty package list gives 0, the same value returned when no installed package
        // matches.
        if (packages == null || packages.size() < 1) return 0;
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // The package name is compared case-insensitively, and the first match wins; its
            // applicationInfo.icon resource id is returned.
            if (packageInfo.packageName.equalsIgnoreCase(targetPackageName)) {
                return packageInfo.applicationInfo.icon;
            }
        }
        return 0;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // This returns early, before getData() is called on a null message.
        if (remoteMessage == null) {
            Log.i(TAG, "onMessageReceived: message 为空");
            return;
        }

        Map<String, String> data = remoteMessage.getData();
        Log.i(TAG, "onMessageReceived: from=" + remoteMessage.getFrom()
                + ", messageId=" + remoteMessage.getMessageId()
                + ", collapseKey=" + remoteMessage.getCollapseKey()
                + ", sentTime=" + remoteMessage.getSentTime()
                + ", ttl=" + remoteMessage.getTtl());
        Log.i("InfoManager","onMessageReceived");
        Log.i("sdk log","data:" + data.toString());
        // The notification part is optional and is only logged; the notification code below reads
        // values from the data map alone.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "onMessageReceived: notificationTitle=" + remoteMessage.getNotification().getTitle()
                    + ", notificationBody=" + remoteMessage.getNotification().getBody());
        } else {
            Log.i(TAG, "onMessageReceived: notification 为空，当前更像是纯 data 消息");
        }

        // 判断消息是否是我们约定的旧版消息通知
        if (data.containsKey("trigger_operation")) {
            // title, description and message_id may be missing; the notification takes them as null.
            String title = data.get("title");
            String description = data.get("description");
            String messageId = data.get("message_id");
            String triggerOperation = data.get("trigger_operation").toString();

            Log.i("InfoManager","messageId:" + messageId);
            Log.i(TAG, "onMessageReceived: triggerOperation=" + triggerOperation
                    + ", title=" + title
                    + ", description=" + description);

            // The icon comes from scanning installed packages for this app's own package name, so
            // it is 0 if the scan finds no match.
            int icon = getPackageIcon(getApplicationContext(), getPackageName());
            Log.i(TAG, "onMessageReceived: icon=" + icon + ", packageName=" + getPackageName());

            // 判断通知是打开 APP 还是跳转网页
            // open_url without a url opens the app instead.
            if ("open_url".equals(triggerOperation) && data.get("url") != null) {
                String url = data.get("url").toString();
                Log.i(TAG, "onMessageReceived: 准备打开URL通知, url=" + url);
                // Both branches pass the same messageId, icon, title, description and package
                // name; only this call adds the url.
                NotificationHelper.getInstance().showOpenUrlNotification(getApplicationContext(), messageId, icon, title, description, url, getPackageName());
            } else {
                Log.i(TAG, "onMessageReceived: 准备打开APP通知");
                NotificationHelper.getInstance().showOpenAppNotification(getApplicationContext(), messageId, icon, title, description, getPackageName());
            }

            Log.i(TAG, "onMessageReceived: 通知构建逻辑执行完成");
        } else {
            Log.i(TAG, "onMessageReceived: data 中不包含 trigger_operation，不走旧版通知构建逻辑");
        }
    }
}
