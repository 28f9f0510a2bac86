/*
 * Handles incoming Firebase Cloud Messaging messages. When the Capacitor push plugin has no
 * instance, it builds and posts a system notification itself; otherwise it passes the message to
 * the plugin. The notification carries the message's data payload and metadata as extras on an
 * intent that opens MainActivity when tapped. A helper swaps an intent's extras and resets its
 * action, data and flags.
 */
package my.gov.zalnelor.GPKIMobileClient.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import my.gov.zalnelor.GPKIMobileClient.MainActivity;
import my.gov.zalnelor.GPKIMobileClient.R;

public class FirebaseBackgroundMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // With no plugin instance to deliver to, the message is shown as a notification here
        // instead.
        if (PushNotificationsPlugin.getPushNotificationsInstance() == null) {
            System.out.println("PushNotificationsInstance is null");
            sendNotification(message);
        } else {
            System.out.println("PushNotificationsInstance is not null");
            PushNotificationsPlugin.sendRemoteMessage(message);
        }
    }

    private void sendNotification(RemoteMessage message) {
        Random random = new Random();
        // The value, from 0 to 999, is both the notification id and the PendingIntent request
        // code, so two messages that draw the same number replace each other's notification.
        int notifyId = random.nextInt(1000);

        Map<String, String> data = message.getData();
        Intent intent = new Intent(this, MainActivity.class);

        // Tapping the notification starts MainActivity in a fresh task and clears any existing
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Pass the data payload and message metadata on to the activity
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry: data.entrySet()) {
            // Each key is prefixed and uppercased, so data key "title" becomes extra
            // "DATA_MESSAGE_TITLE". Locale.ROOT keeps the uppercasing the same whatever the device
            // locale.
            bundle.putString("DATA_MESSAGE_" + entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
        }
        bundle.putBoolean("BACKGROUND_NOTIFICATION", true);
        bundle.putString("REMOTE_MESSAGE_FROM", message.getFrom());
        bundle.putString("REMOTE_MESSAGE_TO", message.getTo());
        bundle.putString("REMOTE_MESSAGE_MESSAGE_ID", message.getMessageId());
        bundle.putString("REMOTE_MESSAGE_MESSAGE_TYPE", message.getMessageType());
        bundle.putString("REMOTE_MESSAGE_SENDER_ID", message.getSenderId());
        bundle.putInt("REMOTE_MESSAGE_TTL", message.getTtl());

        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT makes an existing matching pending intent with the same request code
        // take these new extras. Android 12 and later require a mutability flag such as
        // FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent,PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =new NotificationCompat.Builder(this, "fcm_default_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("content"))
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The channel is created before notify
        // so the notification can post on it, and creating an existing channel again does not
        // reset user settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("fcm_default_channel", "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(notifyId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Removes every existing extra, installs newExtras, then clears action, data and flags, so the
     * intent carries only the new extras.
     */
    private void clearIntentExtras(Intent intent, Bundle newExtras) {
        if (intent.getExtras() != null) {
            // Clear the current Extras
            System.out.println("Intent Extras not null");
            Set<String> extraKeys = intent.getExtras().keySet();
            for (String key : extraKeys) {
                intent.removeExtra(key);
            }
        }
        intent.replaceExtras(newExtras);

        intent.setAction("");

        intent.setData(null);

        intent.setFlags(0);

    }
}
