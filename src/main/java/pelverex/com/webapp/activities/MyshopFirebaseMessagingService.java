/*
 * Turns each received Firebase Cloud Messaging message into a system notification that opens
 * WebActivity when tapped. onMessageReceived gathers an optional "myshop_url" data entry and the
 * notification title and body into one map. It then copies the URL into the launch intent and
 * builds the notification from the title and body. On Android O and later it registers the channel
 * before posting.
 */
package pelverex.com.webapp.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.appmyshop.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

//shows incoming push messages as notifications
public class MyshopFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both start empty, so a data-only message still posts a notification, with blank title
        // and text.
        String message="",title = "";
        Map<String, String> notificationMap=new HashMap<>();
        if(remoteMessage.getData().size()>0){ //key value paired data
            Map<String, String> data = remoteMessage.getData();
            // Only the "myshop_url" entry is kept; any other data keys are dropped.
            if(data.containsKey("myshop_url")) {
                notificationMap.put("myshop_url", data.get("myshop_url"));
            }
        }

        if (remoteMessage.getNotification() != null) { //message object
                // If the payload has no title or body, the map still gets the key with a null
                // value, so that null is what reaches the builder below.
                notificationMap.put("title", remoteMessage.getNotification().getTitle());
                notificationMap.put("body", remoteMessage.getNotification().getBody());
        }

        Intent notificationIntent = new Intent(this,WebActivity.class);
        // When WebActivity is already in the task, the activities above it are cleared rather than
        // a second copy being stacked on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(notificationMap.containsKey("myshop_url")){
            notificationIntent.putExtra("myshop_url",notificationMap.get("myshop_url"));
        }
        if(notificationMap.containsKey("body")){
            message=notificationMap.get("body");
        }
        if(notificationMap.containsKey("title")){
            title=notificationMap.get("title");
        }
        // Request code 0 is shared by every message, so FLAG_UPDATE_CURRENT puts this message's
        // extras into it, and FLAG_ONE_SHOT lets the tap fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,  /* Request code */
                notificationIntent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT);
        // The same id names the channel created below, so the notification lands in that channel.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification); //a resource for your custom small icon
        notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));
        notificationBuilder.setContentTitle(title); //the "title" value you sent in your notification
        notificationBuilder.setContentText(message); //the "body" value
        notificationBuilder.setAutoCancel(true);  //dismisses the notification on click
        notificationBuilder.setSound(notificationSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);



        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

// Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running this on every message is harmless: creating a channel whose id already
            // exists keeps the existing channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Storefront notification channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each new message replaces the notification currently shown instead
        // of adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
