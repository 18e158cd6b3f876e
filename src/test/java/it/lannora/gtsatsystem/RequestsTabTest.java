package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        assertEquals(Arrays.asList(other, other, other, other, running, running), backgrounds(activity));

        // The server reports that the locate request is done.
        waitFor(() -> !servers.subscribers("private-user-42").isEmpty());
        trigger("requestChanged", "{\"id\": 7001, \"deviceId\": 100001, \"command\": \"LOCATE\", \"parameters\": \"\","
                + " \"status\": 3, \"call\": true, \"createdAt\": \"2016-03-10T14:20:00.000Z\","
                + " \"managedAt\": \"2016-03-10T14:21:30.000Z\"}");
        waitFor(() -> rows(activity).get(5).equals("Locate | DONE | " + date("2016-03-10T14:21:30Z")));
        assertEquals(6, rows(activity).size());
        assertEquals(other, (int) backgrounds(activity).get(5));
    }

    @Test
    public void onlyDeviceCommandsAreListedNewestFirst() throws Exception {
        MainActivity activity = logIn();
        postRequest("{\"deviceId\": \"100001\", \"command\": \"SPEED_LIMIT\", \"parameters\": \"1|5A\"}");
        postRequest("{\"deviceId\": \"100001\", \"command\": \"ALARM\", \"parameters\": \"1\"}");
        postRequest("{\"deviceId\": \"100001\", \"command\": \"alarm\", \"parameters\": \"1\"}");
        // Tapping the current contract in the drawer loads its requests again.
        drawerRow(activity, "Furgone 01").performClick();
        waitFor(() -> app().getCurrentContract().getCountRequests() > 6);
        showTab(activity, 2);
        List<String> rows = rows(activity);
        assertEquals(7, rows.size());
        assertEquals(true, rows.get(0).startsWith("Arm alarm | RUNNING | "));
    }

    @Test
    public void statusTextAndMessageTypeFollowTheRequestStatus() throws Exception {
        String[] texts = {"Running", "Running", "Running", "Done", "Failed", "", "", "", "Expired", "Expired", "Done"};
        String[] types = {"Info", "Info", "Info", "Success", "Error", "None", "None", "None", "Warning", "Warning", "Success"};
        for (int status = 0; status <= 10; status++) {
            RequestContract request = new RequestContract(new JSONObject().put("id", 1).put("status", status));
            assertEquals("status " + status, texts[status], request.getStatusDescription());
            assertEquals("status " + status, types[status], request.getMessageType());
        }
    }

    private static String date(String iso) {
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault())
                .format(Date.from(Instant.parse(iso)));
    }

    /** The rows as shown: "description | STATUS | date". */
    private static List<String> rows(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listViewRequest);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.reqDescription) + " | " + text(row, R.id.reqStatus) + " | " + text(row, R.id.reqDate));
        }
        return rows;
    }

    private static List<Integer> backgrounds(MainActivity activity) {
        ListView list = activity.findViewById(R.id.listViewRequest);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            colours.add(((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
        }
        return colours;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View drawerRow(MainActivity activity, String alias) {
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView name = drawer.getChildAt(i).findViewById(R.id.rowAliasText);
            if (name != null && alias.equals(name.getText().toString())) {
                return drawer.getChildAt(i).findViewById(R.id.tableRow);
            }
        }
        throw new AssertionError("no drawer row " + alias);
    }

    private static void showTab(MainActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        waitFor(() -> true);
    }

    /** Sends a request for contract 501 to the fleet server as another client of the same user would. */
    private void postRequest(String body) throws Exception {
        send("/v1/user/contracts/501/requests", body, "Bearer " + app().getAuthToken());
    }

    /** Publishes an event on the user's channel through the Pusher stand-in's HTTP trigger. */
    private void trigger(String event, String data) throws Exception {
        send("/apps/1001/events", new JSONObject().put("name", event).put("channel", "private-user-42")
                .put("data", data).toString(), null);
    }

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
