// Stand-in for the push message that the messaging library hands to the service: its data
// payload and its notification part, null when the message has none.
package push;

import java.util.Map;

public class PushMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public PushMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        public final String title;
        public final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }
    }
}
