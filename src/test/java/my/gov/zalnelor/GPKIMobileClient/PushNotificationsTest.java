/*
 * Robolectric tests for the push notification flow. A message handed to
 * FirebaseBackgroundMessagingService either becomes a system notification, when no plugin instance
 * exists, or reaches a web-page listener through the bridge while MainActivity runs. Tapping the
 * notification launches MainActivity with the message in its extras; these are forwarded to the
 * listener and then cleared. Tests follow the order start, listen, then check the last evaluated
 * JavaScript, with idle() between steps so queued bridge work has finished.
 */
package my.gov.zalnelor.GPKIMobileClient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import my.gov.zalnelor.GPKIMobileClient.messaging.FirebaseBackgroundMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    @Before
    public void resetPlugin() {
        // The plugin keeps its bridge and last message in static fields, so they are cleared
        // before each test; otherwise an earlier test's activity would still count as a running
        // plugin instance.
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
    }

    @Test
    public void startsBridgeWithPushPluginAtLocalhost() {
        MainActivity activity = start(new Intent());

        assertNotNull(PushNotificationsPlugin.getPushNotificationsInstance());
        assertEquals("http://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void postsNotificationWhileNoPluginInstanceExists() {
        // No activity is started here, so the service has no plugin instance to deliver to and
        // must post a notification instead.
        Notification notification = receive();

        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The saved intent is what a tap would launch. The assertions below check that it carries
        // the message's uuid, id and TTL from message(), plus the BACKGROUND_NOTIFICATION flag.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u-1", intent.getStringExtra("DATA_MESSAGE_UUID"));
        assertTrue(intent.getBooleanExtra("BACKGROUND_NOTIFICATION", false));
        assertEquals("m-1", intent.getStringExtra("REMOTE_MESSAGE_MESSAGE_ID"));
        assertEquals(60, intent.getIntExtra("REMOTE_MESSAGE_TTL", 0));
    }

    @Test
    public void sendsMessageToListenerWhileMainActivityRuns() {
        MainActivity activity = start(new Intent());
        listen(activity);

        Robolectric.setupService(FirebaseBackgroundMessagingService.class).onMessageReceived(message());
        idle();

        // While the activity runs, nothing is posted to the notification manager; the message goes
        // to JavaScript instead.
        assertEquals(0, notificationManager().getActiveNotifications().length);
        String received = lastJavascript(activity);
        assertTrue(received, received.contains("\"id\":\"m-1\"") && received.contains("\"uuid\":\"u-1\""));
    }

    @Test
    public void tapOnNotificationSendsItsMessageToListener() {
        // Turkish case rules map "i" and "I" differently from English, so any locale-sensitive
        // case conversion of keys or values would break the matches below.
        Locale.setDefault(new Locale("tr"));
        Intent tap = shadowOf(receive().contentIntent).getSavedIntent();
        MainActivity activity = start(tap);
        listen(activity);

        String received = lastJavascript(activity);
        for (String field : new String[] {"uuid\":\"u-1", "category\":\"news", "title\":\"Title", "content\":\"Body",
                "backgroundNotification\":\"Y"}) {
            assertTrue(received, received.contains(field));
        }
        // After the tapped message is delivered, the intent's extras must be empty.
        assertTrue(activity.getIntent().getExtras().isEmpty());
    }

    @Test
    public void intentWithoutBackgroundNotificationSendsNothingAndKeepsExtras() {
        MainActivity activity = start(new Intent().putExtra("DATA_MESSAGE_UUID", "u-1"));
        listen(activity);

        // String.valueOf guards against a null result when no script was evaluated, so contains
        // does not throw.
        assertFalse(String.valueOf(lastJavascript(activity)).contains("u-1"));
        // Without BACKGROUND_NOTIFICATION the extras stay on the intent untouched.
        assertEquals("u-1", activity.getIntent().getStringExtra("DATA_MESSAGE_UUID"));
    }

    private static RemoteMessage message() {
        Map<String, String> data = new HashMap<>();
        data.put("uuid", "u-1");
        data.put("category", "news");
        data.put("title", "Title");
        data.put("content", "Body");
        // The id "m-1" and TTL 60 are the values the notification and listener tests expect to see
        // again.
        return new RemoteMessage.Builder("42@fcm.googleapis.com")
            .setMessageId("m-1").setTtl(60).setData(data).build();
    }

    private static Notification receive() {
        Robolectric.setupService(FirebaseBackgroundMessagingService.class).onMessageReceived(message());
        // Reads the first active notification, which these tests expect to be the one just posted.
        return notificationManager().getActiveNotifications()[0].getNotification();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, which builds the bridge.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    // Adds a pushNotificationReceived listener as the web page does, through the bridge's JavaScript interface.
    private static void listen(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"PushNotifications\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"pushNotificationReceived\"}}");
        idle();
    }

    private static String lastJavascript(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private static void idle() {
        // Runs pending tasks on every looper and then the main one, so bridge startup and message
        // delivery finish before the assertions.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }
}
