/*
 * Checks logging in, the login form's validation and the wrong-password case, logging out from the
 * drawer, and how ApiClient.manageError handles server and network errors. A request-queue
 * listener, added before each test and removed after it, records every fleet API call the app
 * queues as "METHOD path", so tests can assert the exact calls and their order. Tests read the
 * screen through tabTitles, texts and messageShown. They check the server side through status, a
 * direct HTTP call made with the user's token. Returning to the foreground is simulated by
 * stepping the controller through pause, stop, restart and resume.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Log in, log out and the error rules of ApiClient.manageError they rest on.
 */
public class LoginTest extends StandInTest {

    /**
     * Only queued requests whose URL starts with this base are recorded, and its length is cut off
     * so the list holds paths alone.
     */
    private static final String API = "https://api.fleetservice.example";

    /** The fleet API calls the app queues, as "METHOD path". */
    private final List<String> calls = new ArrayList<>();
    /**
     * The listener receives every request event from the queue. Only REQUEST_QUEUED is kept, so
     * each call is recorded once.
     */
    private final RequestQueue.RequestEventListener recorder = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().startsWith(API)) {
            // The array is indexed by Volley's method codes, where GET is 0, POST 1, PUT 2 and
            // DELETE 3.
            calls.add(new String[]{"GET", "POST", "PUT", "DELETE"}[request.getMethod()] + " "
                    + request.getUrl().substring(API.length()));
        }
    };

    @Before
    public void recordCalls() {
        VolleySingleton.getInstance(app()).getRequestQueue().addRequestEventListener(recorder);
    }

    @After
    public void stopRecording() {
        // Removing the listener after each test stops it from adding calls to a later test's list.
        VolleySingleton.getInstance(app()).getRequestQueue().removeRequestEventListener(recorder);
    }

    @Test
    @Config(qualifiers = "h800dp") // room in the drawer for all its rows
    public void logInShowsTabsAndDrawer() {
        MainActivity activity = logIn();
        // Expected login sequence: the login, then the user, then the mobile registration, then
        // the fleets, then the requests of contract 501.
        assertEquals(Arrays.asList("POST /v1/login", "GET /v1/user", "POST /v1/user/mobiles",
                "GET /v1/user/fleets", "GET /v1/user/contracts/501/requests"), calls);
        assertEquals(Arrays.asList("Map", "Dashboard", "Requests", "Options", "History"), tabTitles(activity));
        View drawer = activity.findViewById(R.id.RecyclerView);
        // The drawer lists two fleet names and three aliases. The action bar title is the first
        // alias, which shows that login selects the first contract.
        assertEquals(Arrays.asList("Flotta Nord", "Nautica"), texts(drawer, R.id.rowFleetText));
        assertEquals(Arrays.asList("Furgone 01", "Mario personale", "Barca Sole"), texts(drawer, R.id.rowAliasText));
        assertEquals("Furgone 01", activity.getSupportActionBar().getTitle().toString());
        assertEquals("42", app().getUserCodeId());
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysLoggedOut() {
        MainActivity activity = start();
        // A password of only spaces fails validation before any request is made, which is why the
        // call list stays empty.
        typeLogin(activity, "mario.rossi", "  ");
        assertEquals(activity.getString(R.string.login_error_validation), messageShown(activity));
        assertEquals(Collections.emptyList(), calls);

        typeLogin(activity, "mario.rossi", "wrong");
        // A wrong password reaches the server once. The app shows wrong_credentials and keeps the
        // login field visible.
        waitFor(() -> activity.getString(R.string.wrong_credentials).equals(messageShown(activity)));
        assertFalse(app().isLoggedIn());
        assertTrue(activity.findViewById(R.id.userText).isShown());
        assertEquals(Arrays.asList("POST /v1/login"), calls);
    }

    @Test
    public void exitFromDrawerLogsOut() throws Exception {
        MainActivity activity = logIn();
        // The token is kept so that, after logout, the server can be asked whether it still
        // accepts it.
        String token = app().getAuthToken();
        activity.findViewById(R.id.headerExit).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Logout only goes ahead after the positive button of the confirmation dialog is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !app().isLoggedIn());

        // The 401 shows that the server dropped the session as well as the app.
        assertEquals(401, status("GET", "/v1/user", token));
        assertEquals(Collections.emptyList(), tabTitles(activity));
        assertTrue(activity.findViewById(R.id.userText).isShown());
        assertEquals(activity.getString(R.string.logout_executed), messageShown(activity));
        // The saved AppData.txt must mark the user as logged out, hold an empty token and have no
        // "flotte" key.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                new File(app().getFilesDir(), "AppData.txt").toPath())));
        assertFalse(saved.getBoolean("logged"));
        assertEquals("", saved.getString("token"));
        assertFalse(saved.has("flotte"));
    }

    /** 401 on a call other than login: the session has expired; 500 and 404 keep it. */
    @Test
    public void serverErrorsOnOtherCalls() throws Exception {
        MainActivity activity = logIn();
        String before = messageShown(activity);
        ApiClient apiClient = new ApiClient(activity);
        // A 404 leaves the message bar as it was. A 500 shows server_error with "500" as its
        // argument. Neither one logs the user out.
        apiClient.manageError("User", new ServerError(new NetworkResponse(404, new byte[0], false, 0, null)));
        assertEquals(before, messageShown(activity));
        apiClient.manageError("User", new ServerError(new NetworkResponse(500, new byte[0], false, 0, null)));
        assertEquals(activity.getString(R.string.server_error, "500"), messageShown(activity));
        assertTrue(app().isLoggedIn());

        // The server forgets the session; the app, back in front, asks for the user again.
        status("DELETE", "/v1/logout", app().getAuthToken());
        // The 401 answer to the user request made on resume logs the app out with invalid_session.
        controller.pause().stop().restart().resume();
        waitFor(() -> !app().isLoggedIn());
        assertEquals(activity.getString(R.string.invalid_session), messageShown(activity));
        assertTrue(activity.findViewById(R.id.userText).isShown());
        assertFalse(calls.contains("DELETE /v1/logout"));
    }

    @Test
    public void networkErrorShownExceptOnLogout() {
        MainActivity activity = logIn();
        // With the servers stopped, the request made on resume fails with a network error. The app
        // shows network_error but keeps the session.
        servers.stop();
        // Back in front, the app asks for the user again and gets no answer.
        controller.pause().stop().restart().resume();
        waitFor(() -> activity.getString(R.string.network_error).equals(messageShown(activity)));
        assertTrue(app().isLoggedIn());

        // Logout still completes and shows logout_executed, even though the server cannot be
        // reached.
        activity.findViewById(R.id.headerExit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !app().isLoggedIn());
        assertEquals(activity.getString(R.string.logout_executed), messageShown(activity));
    }

    /** The tab titles on screen: none while logged out, where the login page is shown alone. */
    static List<String> tabTitles(MainActivity activity) {
        View tabs = activity.findViewById(R.id.tabs);
        // isShown is false when the tabs or any of their ancestors are hidden, so a logged-out
        // screen gives an empty list.
        return tabs.isShown() ? texts(tabs, R.id.customTabTitle) : Collections.emptyList();
    }

    /** The HTTP status the fleet stand-in answers to a call with the token. */
    private int status(String method, String path, String token) throws Exception {
        // The connection goes around the app's request queue, so these calls are not recorded by
        // the listener.
        HttpURLConnection connection = (HttpURLConnection) new URL(servers.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection.getResponseCode();
    }

    /** The texts of the TextViews with the id under view, in layout order. */
    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        // Depth-first walk: each view is checked before its children, so the texts come out in
        // layout order.
        if (view instanceof TextView && view.getId() == id) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
