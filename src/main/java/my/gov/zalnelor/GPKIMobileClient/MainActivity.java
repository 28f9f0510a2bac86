/*
 * On launch, rebuilds a push message from the launch intent's extras when they mark a background
 * notification, passes it to the push notifications plugin, and then empties the intent. Ordinary
 * launches, with no extras or no flag, do nothing extra.
 */
package my.gov.zalnelor.GPKIMobileClient;

import android.content.Intent;
import android.os.Bundle;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      System.out.println("Extras is not null");
      // getBoolean yields false when the key is absent, so intents without this flag skip the
      // replay.
      boolean isBackground = extras.getBoolean("BACKGROUND_NOTIFICATION");
      System.out.println("is background >> " + isBackground);
      if (isBackground) {
        if (PushNotificationsPlugin.getPushNotificationsInstance() != null)
          System.out.println("PushNotificationsInstance not null");
        else System.out.println("PushNotificationsInstance is null");
        Map<String, String> dataMessage = new HashMap<String, String>();
        dataMessage.put("uuid", extras.getString("DATA_MESSAGE_UUID"));
        dataMessage.put("category", extras.getString("DATA_MESSAGE_CATEGORY"));
        dataMessage.put("title", extras.getString("DATA_MESSAGE_TITLE"));
        dataMessage.put("content", extras.getString("DATA_MESSAGE_CONTENT"));
        // The flag value "Y" tags the rebuilt data so the receiver can tell it came from a
        // background notification.
        dataMessage.put("backgroundNotification", "Y");

        // The sender address is the sender ID plus the FCM domain; a missing TTL extra reads as 0.
        PushNotificationsPlugin.sendRemoteMessage(new RemoteMessage.Builder(extras.getString("REMOTE_MESSAGE_SENDER_ID") + "@fcm.googleapis.com")
          .setMessageId(extras.getString("REMOTE_MESSAGE_MESSAGE_ID"))
          .setMessageType(extras.getString("REMOTE_MESSAGE_MESSAGE_TYPE"))
          .setTtl(extras.getInt("REMOTE_MESSAGE_TTL"))
          .setData(dataMessage)
          .build());
        // Emptying the intent keeps a recreated activity, which gets the same intent, from sending
        // the message twice.
        clearIntentExtras(getIntent());
      }
    }
  }

  private void clearIntentExtras(Intent intent) {
    if (intent.getExtras() != null) {
      System.out.println("Intent Extras not null");

      // Remove each extra from the Intent.
      for (String key : intent.getExtras().keySet()) {
        System.out.println("Extras key >> " + key);

        intent.removeExtra(key);
      }
    }

    // Finally replace the whole extras and reset the Intent.
    intent.replaceExtras(new Bundle());
    // Resetting action, data and flags leaves no launch details behind.
    intent.setAction("");
    intent.setData(null);
    intent.setFlags(0);
  }
}
