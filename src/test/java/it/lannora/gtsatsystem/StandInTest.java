package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.server.StandIns;

/**
 * Base of the tests that run the app against the stand-in servers on the sample data, started
 * in-process for each test and reached through the gtsatsystem.server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandIns servers;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServers() throws Exception {
        servers = StandIns.start(0, "stubs/data/sample.json");
        System.setProperty("gtsatsystem.server", servers.url());
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    protected static ApplicationController app() {
        return ApplicationController.getInstance();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Types the credentials in the login tab and taps the button, as a user does. */
    protected static void typeLogin(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.userText)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordText)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    /** Starts the app and logs in with the sample user; returns once fleets and requests arrived. */
    protected MainActivity logIn() {
        MainActivity activity = start();
        typeLogin(activity, "mario.rossi", "secret");
        waitFor(() -> app().isLoggedIn() && app().getCurrentContract() != null
                && app().getCurrentContract().getCountRequests() > 0);
        return activity;
    }

    /** Runs the main looper until the condition holds, while the stand-ins answer on their threads. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Shows the tab at the position, as a tap on its title does. */
    protected static void showTab(MainActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        waitFor(() -> true);
    }

    /** The map the map tab's MapView hands out. */
    protected static GoogleMap map(MainActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.gmap)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The tappable row of the contract with the alias in the drawer. */
    protected static View drawerRow(MainActivity activity, String alias) {
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView name = drawer.getChildAt(i).findViewById(R.id.rowAliasText);
            if (name != null && alias.equals(name.getText().toString())) {
                return drawer.getChildAt(i).findViewById(R.id.tableRow);
            }
        }
        throw new AssertionError("no drawer row " + alias);
    }

    /** The text of the activity's TextView with the id, null when there is none. */
    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The text of the TextView with the id under the parent view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The body of the message bar, null when the bar is hidden. */
    protected static String messageShown(MainActivity activity) {
        TextView body = activity.findViewById(R.id.message_body);
        return body.isShown() ? body.getText().toString() : null;
    }

    /** Publishes an event on the user's channel through the Pusher stand-in's HTTP trigger. */
    protected void trigger(String event, String data) throws Exception {
        send("/apps/1001/events", new JSONObject().put("name", event).put("channel", "private-user-42")
                .put("data", data).toString(), null);
    }

    /** Sends a request for the contract to the fleet server as another client of the same user would. */
    protected void postRequest(int contractId, String body) throws Exception {
        send("/v1/user/contracts/" + contractId + "/requests", body, "Bearer " + app().getAuthToken());
    }

    /** POSTs the JSON body to the stand-in's path, with the authorization if not null; expects 200. */
    private void send(String path, String body, String authorization) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servers.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
