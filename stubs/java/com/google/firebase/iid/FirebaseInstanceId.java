/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid up to 17.x, not available here): the
 * token is made on this device (a random UUID) and kept in the application's SharedPreferences.
 * Like the real one, a new token starts the app's INSTANCE_ID_EVENT service (onTokenRefresh).
 * The real SDK finds the application through its own ContentProvider; this one asks the
 * framework's ActivityThread for the current application on each call.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";
    private static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the token, making a new one (and starting the INSTANCE_ID_EVENT service) when there
     * is none.
     */
    public synchronized String getToken() {
        Context context = application();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
            context.startService(new Intent(ACTION_INSTANCE_ID_EVENT).setPackage(context.getPackageName()));
        }
        return token;
    }

    /**
     * Drops the token; the next getToken makes a new one.
     *
     * @throws IOException declared as by the real one (which calls the server); never thrown here
     */
    public synchronized void deleteInstanceId() throws IOException {
        application().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).commit();
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no current application", e);
        }
    }
}
