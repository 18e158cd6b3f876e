/*
 * Drives MainActivity under Robolectric against local HTTP servers loaded with the sample data,
 * and checks the toolbar's command menu from end to end. Each test logs in, picks a menu item with
 * choose, reads the dialog that follows, presses a button, and then checks two things: what the
 * app showed, and what the server recorded, which it reads back over HTTP with the app's own
 * token. Every UI step idles the main looper so that dialogs, menus and messages are in place
 * before the next assertion. messagesSent and closeMessageBar have to run before the action whose
 * messages they capture.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CommandsTest extends StandInTest {

    @Test
    public void menuShowsTheContractsCommandsAndYesSendsOne() throws Exception {
        MainActivity activity = start();
        // Before login only Settings is visible; visibleTitles cuts each title down to the part
        // after its " - ".
        assertEquals(List.of("Settings"), visibleTitles(activity));
        typeLogin(activity, "mario.rossi", "secret");
        // Waits until login has finished, a contract is current and its requests have loaded,
        // because the menu state and the pending-command check below both depend on them.
        waitFor(() -> app().isLoggedIn() && app().getCurrentContract() != null
                && app().getCurrentContract().getCountRequests() > 0);
        // 501: armed, engine not locked, not in maintenance, online.
        assertEquals(List.of("Locate", "Car finder", "Disarm alarm", "Lock engine", "Maintenance on",
                "Guide me", "Street View", "Settings"), visibleTitles(activity));
        // Counting first lets the test prove that exactly one request was added, whatever the
        // sample data already holds for 501.
        int before = serverRequests(501).length();

        // Clearing the bar first lets messageShown reach the final "sent" text.
        closeMessageBar(activity);
        // Registered before the command, so the list holds only this command's messages, in the
        // order they were sent.
        List<String> messages = messagesSent();
        choose(activity, R.id.action_engine_lock_on);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send \"Lock engine\"?", dialogText(dialog));
        // The dialog title carries the user's current credits, 120 here.
        assertEquals("Send command (120)", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Lock engine sent to Furgone 01.".equals(messageShown(activity)));
        // Exactly two messages: the progress one, then the confirmation.
        assertEquals(List.of("Sending Lock engine to Furgone 01…", "Lock engine sent to Furgone 01."), messages);

        JSONArray recorded = serverRequests(501);
        assertEquals(before + 1, recorded.length());
        JSONObject last = recorded.getJSONObject(recorded.length() - 1);
        // The server stores the command's server name, "1" for the on variant, and the device id
        // of contract 501, as recorded from the app's POST.
        assertEquals("ENGINE_IMMOBILIZER", last.getString("command"));
        assertEquals("1", last.getString("parameters"));
        assertEquals(100001, last.getInt("deviceId"));
    }

    @Test
    public void guideMeAndStreetViewOpenMapsWithTheContractsPosition() {
        MainActivity activity = logIn();
        // The first round has no maps activity registered, so each action must end in an error
        // dialog and start no activity.
        choose(activity, R.id.action_guide_me);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Google Maps is not available on this device.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        choose(activity, R.id.action_street_view);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Street View is not available on this device.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers a maps activity with Robolectric's package manager so that the implicit VIEW
        // intents resolve.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        // CATEGORY_DEFAULT is needed because startActivity resolves implicit intents only against
        // filters that declare it; the filter takes both URI schemes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        filter.addDataScheme("google.streetview");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);

        choose(activity, R.id.action_guide_me);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The coordinates of contract 501 are written with six decimals, and the intent is pinned
        // to the maps package.
        assertEquals("google.navigation:q=45.464211,9.190340", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
        choose(activity, R.id.action_street_view);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        started = shadowOf(activity).getNextStartedActivity();
        // Street View adds a fixed cbp view parameter after the position.
        assertEquals("google.streetview:cbll=45.464211,9.190340&cbp=0,90,0,0,0", started.getDataString());
    }

    @Test
    public void tooLittleCreditSendsNothingUnlessTheContractIsGtsatfleet() throws Exception {
        MainActivity activity = logIn();
        int before = serverRequests(501).length();
        List<String> messages = messagesSent();
        // creditsChanged over Pusher ends in updateCredits: 20 is still enough.
        app().updateCredits("{\"id\": \"42\", \"credits\": 20}");
        choose(activity, R.id.action_engine_lock_on);
        // With 20 credits the normal confirm dialog still appears; the negative button cancels it
        // without sending anything.
        assertEquals("Send \"Lock engine\"?", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        // At 19 credits the limit is crossed, so the line between enough and too few lies between
        // 19 and 20.
        app().updateCredits("{\"id\": \"42\", \"credits\": 19}");
        choose(activity, R.id.action_engine_lock_on);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough credits to send \"Lock engine\".", dialogText(dialog));
        // The title shows the updated count (19), which proves that updateCredits reached the
        // dialog.
        assertEquals("Send command (19)", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The blocking dialog offers only OK: the negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), messages);
        // Neither a message nor a server request resulted from the blocked attempt.
        assertEquals(before, serverRequests(501).length());

        // 503 has a GTSATFLEET service: no credit needed.
        activity.onDrawerListClick("100003");
        // Switching contracts is asynchronous; the action bar title is the sign that 503 is now
        // current.
        waitFor(() -> activity.getSupportActionBar().getTitle().toString().equals("Barca Sole"));
        // 503: not armed, in maintenance, offline.
        assertEquals(List.of("Locate", "Arm alarm", "Maintenance off", "Tracking on", "Guide me", "Street View",
                "Settings"), visibleTitles(activity));
        // "Tracking on" is among the visible items only for this contract's state, as the menu
        // assertion above lists.
        choose(activity, R.id.action_tracking_on);
        assertEquals("Send \"Tracking on\"?", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Tracking on sent to Barca Sole.".equals(messageShown(activity)));
        JSONObject sent = serverRequests(503).getJSONObject(0);
        assertEquals("TRACKING", sent.getString("command"));
        assertEquals("1", sent.getString("parameters"));
    }

    @Test
    public void aPendingCommandIsNotSentAgain() throws Exception {
        MainActivity activity = logIn();
        int before = serverRequests(501).length();
        // 7001 LOCATE is new (status 0) on the server.
        choose(activity, R.id.action_locate);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The pending dialog blocks the send and shows only OK.
        assertEquals("\"Locate\" is still running. Please wait for its result.", dialogText(dialog));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Nothing was sent for the blocked Locate.
        assertEquals(before, serverRequests(501).length());

        // The latest request of a command decides: a newer completed LOCATE (as requestChanged
        // brings it) ends the pending state.
        app().updateRequest(new RequestContract("{\"id\": 7020, \"deviceId\": 100001, \"command\": \"LOCATE\","
                + " \"parameters\": \"\", \"status\": 3, \"createdAt\": \"2016-03-10T14:25:00.000Z\","
                + " \"managedAt\": \"2016-03-10T14:25:30.000Z\"}"), true);
        choose(activity, R.id.action_locate);
        // Once a completed Locate is the latest request, the normal confirm dialog comes back; the
        // negative button sends nothing.
        assertEquals("Send \"Locate\"?", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);

        // A command just sent is pending once the requests are reloaded (a tap on the contract).
        choose(activity, R.id.action_engine_lock_on);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Lock engine sent to Furgone 01.".equals(messageShown(activity)));
        // Remembers the request count so the reload below can be awaited precisely.
        int known = app().getCurrentContract().getCountRequests();
        // Tapping the current contract again reloads its requests from the server, which now
        // include the command just sent.
        activity.onDrawerListClick("100001");
        waitFor(() -> app().getCurrentContract().getCountRequests() == known + 1);
        choose(activity, R.id.action_engine_lock_on);
        assertEquals("\"Lock engine\" is still running. Please wait for its result.",
                dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Over the whole test only the engine lock reached the server; both blocked attempts and
        // the cancelled Locate added nothing.
        assertEquals(before + 1, serverRequests(501).length());
    }

    @Test
    public void commandKeysAndDescriptions() {
        // Each row maps a server command and its parameters to a key and a description: "1" gives
        // the _on key and "2" the _off key for the paired commands, LOCATE keeps one key whatever
        // its parameters are, and SPEED_LIMIT has no suffix.
        String[][] cases = {
                // server name, parameters, key, description
                {"LOCATE", "", "locate", "Locate"},
                {"LOCATE", "1", "locate", "Locate"},
                {"CAR_FINDER", "2", "car_finder_on", "Car finder"},
                {"ALARM", "1", "alarm_on", "Arm alarm"},
                {"ALARM", "2", "alarm_off", "Disarm alarm"},
                {"ENGINE_IMMOBILIZER", "1", "engine_immobilizer_on", "Lock engine"},
                {"ENGINE_IMMOBILIZER", "2", "engine_immobilizer_off", "Unlock engine"},
                {"SERVICE", "1", "service_on", "Maintenance on"},
                {"SERVICE", "2", "service_off", "Maintenance off"},
                {"TRACKING", "1", "tracking_on", "Tracking on"},
                {"TRACKING", "2", "tracking_off", "Tracking off"},
                // option commands have no description (RequestResponse.isOptions rests on it)
                {"PARKING_PROTECTION", "2", "parking_protection_off", ""},
                {"ROUTES", "1", "routes_on", ""},
                {"SPEED_LIMIT", "4|32", "speed_limit", ""},
        };
        for (String[] c : cases) {
            Command command = new Command(c[0], c[1]);
            // The assertion message names the case, so a failure shows which row broke.
            assertEquals(c[0] + " " + c[1], c[2], command.getCommandKey());
            assertEquals(c[0] + " " + c[1], c[3], command.getCommandDescription());
        }
    }

    /** Picks the menu item as the overflow does. */
    static void choose(MainActivity activity, int itemId) {
        // performIdentifierAction runs the item's handler as a tap would; idling lets the
        // resulting dialog be created before it is read.
        menu(activity).performIdentifierAction(itemId, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static Menu menu(MainActivity activity) {
        // Invalidating and then idling makes the app prepare the menu again, so item visibility
        // reflects the current contract's state.
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
    }

    /** The plain titles of the items the app leaves visible. */
    static List<String> visibleTitles(MainActivity activity) {
        Menu menu = menu(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                String title = menu.getItem(i).getTitle().toString();
                // Every visible title must contain " - ". Without it indexOf returns -1 and
                // substring(2) would cut off two letters; with it, "X - Settings" becomes
                // "Settings".
                titles.add(title.substring(title.indexOf(" - ") + 3));
            }
        }
        return titles;
    }

    static String dialogText(AlertDialog dialog) {
        // For these dialogs the shadow's view is the message TextView.
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        // The click runs the button's listener, and idling completes whatever the listener posts.
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The bodies of the messages the app sends to its message bar from now on. */
    static List<String> messagesSent() {
        List<String> bodies = new ArrayList<>();
        // The observer is never removed, so the returned list keeps filling for the rest of the
        // test; callers read it at the point they need.
        app().getObserver().addObserver((o, arg) -> {
            // Only messages with the "Show" action count; other actions on the same observer are
            // ignored.
            if (arg instanceof Message && ((Message) arg).getAction().equals("Show")) {
                bodies.add(((Message) arg).getBodyMessage());
            }
        });
        return bodies;
    }

    /** Taps the message bar away, as a user does, so that the next message shows. */
    static void closeMessageBar(MainActivity activity) {
        View bar = activity.findViewById(R.id.message_body);
        // Climbs from the message text to the nearest clickable ancestor, which is the view that
        // takes the tap.
        while (!bar.isClickable()) {
            bar = (View) bar.getParent();
        }
        bar.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** What the stand-in holds for the contract: the same GET the app makes for its requests. */
    static JSONArray serverRequests(int contractId) throws Exception {
        // Uses the server address that the test setup puts into the system property, so it reaches
        // the same server the app uses.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("gtsatsystem.server")
                + "/v1/user/contracts/" + contractId + "/requests").openConnection();
        // Without the app's current bearer token the request would not be authorised as this user.
        c.setRequestProperty("Authorization", "Bearer " + app().getAuthToken());
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body and parses it as the JSON array of requests, oldest first, as
            // the code above relies on with length() - 1 for the latest.
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
