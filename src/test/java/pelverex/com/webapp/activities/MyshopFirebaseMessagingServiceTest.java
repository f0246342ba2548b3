/*
 * Runs MyshopFirebaseMessagingService under Robolectric with messages made by
 * PushStart.pushMessage, then inspects what the notification manager holds. Each test goes through
 * post, which requires exactly one active notification. The checks then cover the notification's
 * text, channel, colour, icon and flags, and the intent its PendingIntent would start. That intent
 * must open WebActivity with the message's myshop_url.
 */
package pelverex.com.webapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.appmyshop.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyshopFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    /**
     * A new service instance is built for every message, so nothing carries over between messages
     * through service fields.
     */
    private StatusBarNotification post(RemoteMessage message) {
        Robolectric.setupService(MyshopFirebaseMessagingService.class).onMessageReceived(message);
        StatusBarNotification[] posted = manager.getActiveNotifications();
        assertEquals(1, posted.length);
        return posted[0];
    }

    @Test
    public void messagePostsNotificationThatOpensTheShopPage() {
        StatusBarNotification posted = post(PushStart.pushMessage("https://shop.example/item/7", "Sale", "Half price"));
        Notification notification = posted.getNotification();
        String channelId = context.getString(R.string.default_notification_channel_id);

        // The id is always 0 here, so a later message reuses the same slot.
        assertEquals(0, posted.getId());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(channelId, notification.getChannelId());
        // The channel must be registered with the manager, not just named on the notification.
        assertNotNull(manager.getNotificationChannel(channelId));
        assertEquals(context.getColor(R.color.colorAccent), notification.color);
        assertEquals(R.drawable.ic_stat_ic_notification, notification.getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // shadowOf reads the Intent wrapped in the PendingIntent without sending it, so its
        // target, flags and extras can be checked directly.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("https://shop.example/item/7", intent.getStringExtra("myshop_url"));
    }

    @Test
    public void secondMessageOpensItsOwnUrl() {
        Robolectric.setupService(MyshopFirebaseMessagingService.class)
                .onMessageReceived(PushStart.pushMessage("https://shop.example/item/7", null, null));
        // Two messages are handled, yet post still expects one active notification: the second
        // replaces the first. Its PendingIntent must carry the second URL, not the first one.
        Notification notification = post(PushStart.pushMessage("https://shop.example/item/8", null, null))
                .getNotification();

        assertEquals("https://shop.example/item/8",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("myshop_url"));
    }

    @Test
    public void emptyMessagePostsEmptyNotificationWithNoUrl() {
        Notification notification = post(PushStart.pushMessage(null, null, null)).getNotification();

        // With neither title nor body, both fields come out as empty strings rather than null.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT));
        // No url in the data payload means no myshop_url extra at all, so WebActivity would load
        // nothing.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("myshop_url"));
    }
}
