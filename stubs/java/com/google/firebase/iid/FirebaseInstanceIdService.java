/*
 * Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid up to 17.x, not available
 * here): the service started with action com.google.firebase.INSTANCE_ID_EVENT when a new token
 * is made; each start calls onTokenRefresh on the main thread.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public FirebaseInstanceIdService() {
    }

    /** Called when a new token has been made; get it with FirebaseInstanceId.getToken. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
