/*
 * Checks how the app handles Firebase instance-id tokens. A refreshed token is stored in
 * ApplicationController, and it is posted to the server's /user/mobiles endpoint only while the
 * user is logged in. An AppData.txt written by an older app version makes the start launch
 * DeleteTokenIdService, whose run leads to a new token. Outgoing requests are seen through a
 * listener on the Volley queue, and services are started by hand from the intents Robolectric
 * records.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TokenTest extends StandInTest {

    @Test
    public void newTokenIsStoredAndSentWhenLoggedIn() throws Exception {
        MainActivity activity = start();
        // Same app version: the token is kept.
        assertNull(shadowOf(app()).peekNextStartedService());
        // The listener is registered before the first refresh so that no mobiles request queued
        // after this point is missed.
        List<Request<?>> sent = mobilesRequests();
        refreshToken();
        String first = FirebaseInstanceId.getInstance().getToken();
        assertEquals(first, app().getGCMToken());
        // Still logged out, so the refresh stores the token but queues nothing.
        assertTrue(sent.isEmpty());

        typeLogin(activity, "mario.rossi", "secret");
        // Waits only for a current contract, not for its requests as logIn does.
        waitFor(() -> app().getCurrentContract() != null);
        // Drops any mobiles request from the login chain, so that the count of 1 checked below
        // covers only the refresh.
        sent.clear();
        // Deleting the instance id makes the next getToken return a different token.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        refreshToken();
        String second = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(first, second);
        assertEquals(second, app().getGCMToken());
        assertEquals(1, sent.size());
        assertTrue(new String(sent.get(0).getBody(), StandardCharsets.UTF_8).contains(second));
        waitFor(() -> sent.get(0).hasHadResponseDelivered());
    }

    @Test
    public void appUpdateDeletesAndRenewsToken() throws Exception {
        // Read first so that the written file names the current token as gcm_token.
        String old = FirebaseInstanceId.getInstance().getToken();
        // AppData.txt of an older version, read at the next start as ApplicationController.onCreate does.
        try (FileOutputStream out = app().openFileOutput("AppData.txt", Context.MODE_PRIVATE)) {
            // An app_version of 0 is meant to be older than the running app, which is what
            // triggers the deletion at the next start.
            out.write(("{\"logged\": false, \"app_version\": 0, \"app_version_name\": \"0.9\", \"gcm_token\": \""
                    + old + "\", \"token\": \"\"}").getBytes(StandardCharsets.UTF_8));
        }
        app().loadData();
        ShadowApplication host = shadowOf(app());
        // Clears earlier recorded starts so that the next started service is the one queued by
        // start().
        host.clearStartedServices();

        start();
        Intent started = host.getNextStartedService();
        assertEquals(DeleteTokenIdService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DeleteTokenIdService.class, started).create().startCommand(0, 1);
        // The follow-up start comes from the deletion, so this polls for up to 1000 rounds of 10
        // ms, about 10 s.
        waitFor(() -> host.peekNextStartedService() != null);
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", host.getNextStartedService().getAction());
        assertNotEquals(old, FirebaseInstanceId.getInstance().getToken());
    }

    /** The system tells the app's instance-id service that a new token was made. */
    private static void refreshToken() {
        // Sends the same action the system uses for a token refresh; startCommand(0, 1) passes
        // flags 0 and start id 1.
        Robolectric.buildService(MyInstanceIDListenerService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The POST mobiles requests the app queues from now on. */
    private static List<Request<?>> mobilesRequests() {
        List<Request<?>> sent = new ArrayList<>();
        VolleySingleton.getInstance(app()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("/user/mobiles")) {
                sent.add(request);
            }
        });
        return sent;
    }
}
