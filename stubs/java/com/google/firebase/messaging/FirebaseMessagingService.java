/*
 * Stand-in for Firebase's FirebaseMessagingService (firebase-messaging, not available here):
 * each start (as by the system with action com.google.firebase.MESSAGING_EVENT, or a test's
 * ServiceController.startCommand) turns the intent's extras into a RemoteMessage and calls
 * onMessageReceived on the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        onMessageReceived(new RemoteMessage(extras != null ? extras : Bundle.EMPTY));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
