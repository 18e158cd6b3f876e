/*
 * Checks the requests list of MainActivity row by row: rows joins each laid-out row's description,
 * status and date texts, and backgrounds reads each row's colour in list order. The first test
 * follows a requestChanged event on the user's private channel into the list. The second posts new
 * requests, reloads them from the drawer and counts the rows. The third maps every status from 0
 * to 10 to its text and message type without any UI. Expected dates go through date, so they
 * follow the test's default locale and time zone.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The requests tab (RequestsListFraqment, RequestListAdapter) after login: the current contract's
 * requests from the stand-in, newest id first. The screen is tall enough for every row.
 */
@Config(qualifiers = "h800dp")
public class RequestsTabTest extends StandInTest {

    @Test
    public void requestsTabListsTheRequestsAndFollowsTheirUpdates() throws Exception {
        MainActivity activity = logIn();
        // Tab index 2 is the requests tab.
        showTab(activity, 2);
        assertEquals(Arrays.asList(
                "Maintenance off |  | " + date("2016-03-08T15:00:01Z"),
                "Tracking on | EXPIRED | " + date("2016-03-08T17:05:00Z"),
                "Car finder | FAILED | " + date("2016-03-08T18:00:10Z"),
                "Lock engine | DONE | " + date("2016-03-09T10:00:40Z"),
                "Disarm alarm | RUNNING | " + date("2016-03-10T14:15:07Z"),
                "Locate | RUNNING | " + date("2016-03-10T14:20:00Z")), rows(activity));
        int running = activity.getResources().getColor(R.color.verde_chiaro);
        int other = activity.getResources().getColor(R.color.backgroud_color_base);
        // Only the two RUNNING rows get the light green background.
        assertEquals(Arrays.asList(other, other, other, other, running, running), backgrounds(activity));

        // The server reports that the locate request is done.
        waitFor(() -> !servers.subscribers("private-user-42").isEmpty());
        // Request 7001 is the Locate row, and status 3 reads Done.
        trigger("requestChanged", "{\"id\": 7001, \"deviceId\": 100001, \"command\": \"LOCATE\", \"parameters\": \"\","
                + " \"status\": 3, \"call\": true, \"createdAt\": \"2016-03-10T14:20:00.000Z\","
                + " \"managedAt\": \"2016-03-10T14:21:30.000Z\"}");
        // Once done, the row's date shows managedAt, 14:21:30, instead of createdAt, 14:20:00.
        waitFor(() -> rows(activity).get(5).equals("Locate | DONE | " + date("2016-03-10T14:21:30Z")));
        // The update changes the existing row; no row is added.
        assertEquals(6, rows(activity).size());
        // Done, so the row loses the running colour.
        assertEquals(other, (int) backgrounds(activity).get(5));
    }

    @Test
    public void onlyDeviceCommandsAreListedNewestFirst() throws Exception {
        MainActivity activity = logIn();
        // Three new requests for contract 501 on device 100001.
        postRequest(501, "{\"deviceId\": \"100001\", \"command\": \"SPEED_LIMIT\", \"parameters\": \"1|5A\"}");
        postRequest(501, "{\"deviceId\": \"100001\", \"command\": \"ALARM\", \"parameters\": \"1\"}");
        postRequest(501, "{\"deviceId\": \"100001\", \"command\": \"alarm\", \"parameters\": \"1\"}");
        // Tapping the current contract in the drawer loads its requests again.
        drawerRow(activity, "Furgone 01").performClick();
        // The reload is over once the contract holds more than the six sample requests.
        waitFor(() -> app().getCurrentContract().getCountRequests() > 6);
        showTab(activity, 2);
        List<String> rows = rows(activity);
        // Of the three posted, exactly one row is added, and it is at the top.
        assertEquals(7, rows.size());
        assertEquals(true, rows.get(0).startsWith("Arm alarm | RUNNING | "));
    }

    @Test
    public void statusTextAndMessageTypeFollowTheRequestStatus() throws Exception {
        // Indexed by status: 0 to 2 run, 3 and 10 are done, 4 failed, 5 to 7 give nothing, 8 and 9
        // expired.
        String[] texts = {"Running", "Running", "Running", "Done", "Failed", "", "", "", "Expired", "Expired", "Done"};
        String[] types = {"Info", "Info", "Info", "Success", "Error", "None", "None", "None", "Warning", "Warning", "Success"};
        for (int status = 0; status <= 10; status++) {
            // Only id and status are set, and the two getters need nothing else.
            RequestContract request = new RequestContract(new JSONObject().put("id", 1).put("status", status));
            assertEquals("status " + status, texts[status], request.getStatusDescription());
            assertEquals("status " + status, types[status], request.getMessageType());
        }
    }

    private static String date(String iso) {
        // LONG date with MEDIUM time in the default locale, so the expected text follows the
        // locale the test runs with.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault())
                .format(Date.from(Instant.parse(iso)));
    }

    /** The rows as shown: "description | STATUS | date". */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listViewRequest);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // text is the shared helper that reads a view's TextView content.
            rows.add(text(row, R.id.reqDescription) + " | " + text(row, R.id.reqStatus) + " | " + text(row, R.id.reqDate));
        }
        return rows;
    }

    private static List<Integer> backgrounds(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listViewRequest);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's background must be a ColorDrawable for this cast to hold.
            colours.add(((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
        }
        return colours;
    }
}
