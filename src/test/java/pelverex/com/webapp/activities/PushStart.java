/*
 * Builds the RemoteMessage bundles that MyshopFirebaseMessagingServiceTest feeds to the service,
 * and drives one push from start to finish by hand.
 */
package pelverex.com.webapp.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

// The app's start. Robolectric is its host here, and this class does the host's part: it hands
// the service one push message made from -Dpush.title, -Dpush.body and -Dpush.url, prints the
// notification that was posted, taps it and prints the URL that the opened shop page loaded.
// It is no test and asserts nothing; its name keeps it out of the default test run.
@RunWith(RobolectricTestRunner.class)
public class PushStart {
    // A push message as the messaging library hands it to the service: the data payload holds
    // myshop_url, and a title or body makes the notification part, under the library's gcm.n. keys.
    static RemoteMessage pushMessage(String url, String title, String body) {
        Bundle bundle = new Bundle();
        // Leaving the key out instead of storing null is what makes the intent lack the extra in
        // the empty-message test.
        if (url != null) {
            bundle.putString("myshop_url", url);
        }
        // All three keys are written together, so with only a title the body key holds null. With
        // neither, no notification keys are written and the message carries data only.
        if (title != null || body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void start() throws Exception {
        // An unset property is null, which pushMessage treats as absent; with all three unset the
        // message is empty.
        String title = System.getProperty("push.title");
        String body = System.getProperty("push.body");
        String url = System.getProperty("push.url");
        Robolectric.setupService(MyshopFirebaseMessagingService.class).onMessageReceived(pushMessage(url, title, body));

        Application app = RuntimeEnvironment.getApplication();
        // Takes the first active notification, expecting the service to have posted one.
        StatusBarNotification posted = app.getSystemService(NotificationManager.class).getActiveNotifications()[0];
        Notification notification = posted.getNotification();
        System.out.println("notification " + posted.getId() + " on channel " + notification.getChannelId());
        System.out.println("title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("myshop_url: " + shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("myshop_url"));

        // Under Robolectric, sending the PendingIntent records the activity start instead of
        // launching it. getNextStartedActivity then hands that intent to buildActivity, whose
        // setup runs WebActivity.onCreate.
        notification.contentIntent.send();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // WebActivity makes the WebView its content view, so it is the only child of the
        // android.R.id.content frame.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println(loaded != null ? "the shop page loaded " + loaded : "the shop page loaded no URL");
    }
}
