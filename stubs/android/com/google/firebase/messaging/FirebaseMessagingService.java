// Stand-in for Firebase Messaging's FirebaseMessagingService (not served by any registry): push delivery
// is the host's part; a run or test hands a message to onMessageReceived (or a token to onNewToken).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
