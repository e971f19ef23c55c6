/*
 * Robolectric tests that feed Firebase messages to the two push services and check the
 * notifications they post, the token they store and the log lines they write. `posted()` reads the
 * notifications recorded by the shadow NotificationManager. `tap()` pulls out the intent a
 * notification would fire when touched. `legacy()` builds a message carrying the keys the legacy
 * listener reads. `MyFcmListenerService` is checked for the `open_url` and fallback launch cases.
 * `SsjjFireBaseService` is checked for manifest routing, token storage and its create, token and
 * destroy log trail.
 */
package com.welvaren.hw.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.messaging.RemoteMessage;
import com.welvaren.net.Welvaren;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The application every helper and assertion reads from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private List<Notification> posted() {
        // Tests index this list by posting order, so the first notification is at index 0.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent tap(Notification notification) {
        // `contentIntent` is a PendingIntent, and the shadow keeps the Intent it wraps; a
        // notification without a content intent would throw here.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Callers add a url or build directly; `title` and `description` become the notification's
     * title and text.
     */
    private static RemoteMessage.Builder legacy(String operation) {
        return new RemoteMessage.Builder("sender").addData("trigger_operation", operation)
                .addData("title", "Event").addData("description", "Come back").addData("message_id", "m1");
    }

    @Test
    public void legacyOpenUrlPostsNotificationThatOpensTheUrl() {
        // `create()` runs `onCreate` before the message arrives, as on a device.
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onMessageReceived(legacy("open_url").addData("url", "https://game.example/news").build());
        Notification notification = posted().get(0);
        assertEquals("Event", shadowOf(notification).getContentTitle());
        assertEquals("Come back", shadowOf(notification).getContentText());
        // With `open_url` and a url present, tapping opens the url in a viewer through ACTION_VIEW
        // with the url as data.
        assertEquals(Intent.ACTION_VIEW, tap(notification).getAction());
        assertEquals("https://game.example/news", tap(notification).getDataString());
    }

    @Test
    public void legacyOtherOperationLaunchesTheAppAndOtherDataPostsNothing() {
        // Registers an activity with a MAIN/LAUNCHER filter, so the launch intent the service
        // builds has an activity to resolve to; the test expects `main` as that intent's
        // component.
        ComponentName main = new ComponentName(app.getPackageName(), "com.game.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();

        service.onMessageReceived(null);
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "x").build());
        assertTrue(posted().isEmpty());
        service.onMessageReceived(legacy("open_app").build());
        assertEquals(main, tap(posted().get(0)).getComponent());
        // `open_url` without a url falls back to launching the app, so the second notification
        // also targets `main`.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("trigger_operation", "open_url").build());
        assertEquals(2, posted().size());
        assertEquals(main, tap(posted().get(1)).getComponent());
    }

    @Test
    public void fireBaseServiceHandsEachEventToWelvaren() {
        // The intent is scoped to this package and must resolve through the manifest to
        // `SsjjFireBaseService`, the service Firebase would deliver events to.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(SsjjFireBaseService.class.getName(),
                app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        ServiceController<SsjjFireBaseService> controller = Robolectric.buildService(SsjjFireBaseService.class).create();
        // The new token must be written to the Welvaren push preferences under the FCM token key.
        controller.get().onNewToken("token-1");
        assertEquals("token-1", app.getSharedPreferences(Welvaren.PUSH_FILE, Context.MODE_PRIVATE)
                .getString(Welvaren.KEY_FCM_TOKEN, null));
        // This service reads the text from `body`, where the legacy listener reads it from
        // `description`.
        controller.get().onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "Gift")
                .addData("body", "Open now").addData("url", "https://game.example/gift").build());
        Notification notification = posted().get(0);
        assertEquals("Gift", shadowOf(notification).getContentTitle());
        assertEquals("https://game.example/gift", tap(notification).getDataString());
        // Destroying the service runs `onDestroy`, which writes the last of the three expected log
        // lines.
        controller.destroy();
        List<String> logs = ShadowLog.getLogsForTag("Welvaren").stream().map(l -> l.msg).collect(Collectors.toList());
        // The exact list shows that handling the message writes nothing under the `Welvaren` tag.
        assertEquals(List.of("fcm service create", "fcm new token", "fcm service destroy"), logs);
    }
}
