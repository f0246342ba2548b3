// Stand-in for the messaging library's service base class: the push service behind it can't be
// had here. The host hands each push message to d(PushMessage), which does nothing here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import push.PushMessage;

public class FirebaseMessagingService extends Service {
    public void d(PushMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
