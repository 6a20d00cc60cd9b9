/*
 * Stand-in for Firebase Cloud Messaging's service: the real one receives messages from Google's
 * FCM server through Google Play services, which no machine here has. Whoever delivers a message
 * calls onMessageReceived on the running service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
