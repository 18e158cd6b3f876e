/*
 * Checks that realtime events on the logged-in user's channel update the header credits, the map
 * panel, the Requests list and the Options list, and that events for another user, device or
 * contract leave the screen unchanged. Each test logs in, waits until exactly one subscriber is on
 * the channel, then triggers events and polls with waitFor until the views change. The
 * subscription has to exist before any event is triggered, or the event would reach no one. The
 * last test drives the activity controller through stop and restart to check that the subscription
 * closes and opens again.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Set;

/**
 * Events published on the user's private channel through the Pusher stand-in change what the
 * logged-in app shows.
 */
public class LiveUpdatesTest extends StandInTest {

    /**
     * The channel name carries user id 42, the same id that credits events address and that
     * LoginTest expects as the user code.
     */
    private static final String CHANNEL = "private-user-42";

    @Test
    public void eventsOfEachKindReachTheScreen() throws Exception {
        MainActivity activity = logIn();
        // An event triggered before this point would be published to an empty channel, so every
        // test first waits for the app's single subscription.
        waitFor(() -> servers.subscribers(CHANNEL).size() == 1);

        trigger("creditsChanged", "{\"id\": \"42\", \"credits\": 95}");
        // The credits event names id "42", the logged-in user, so the header changes from the 120
        // of the login data to 95.
        waitFor(() -> "95".equals(text(activity, R.id.headerCredits)));

        trigger("livemonitorChanged", "{\"deviceId\": 100001, \"latitude\": 45.4702, \"longitude\": 9.1985,"
                + " \"altitude\": 122, \"speed\": 48, \"online\": 1, \"status\": 2}");
        // The speed field shows speed and altitude together as "48 km/h · 122 m"; the marker check
        // then confirms that the same event moved the vehicle to latitude 45.4702.
        waitFor(() -> "48 km/h · 122 m".equals(text(activity, R.id.valueSpeed)));
        assertEquals(45.4702, map(activity).getMarkers().get(0).getPosition().latitude, 1e-9);

        // Tab 2 is Requests. The row count is taken before the event so that the wait can expect
        // exactly one more row.
        showTab(activity, 2);
        ListView requests = activity.findViewById(R.id.listViewRequest);
        int rows = requests.getCount();
        trigger("requestChanged", "{\"id\": 7020, \"deviceId\": 100001, \"command\": \"ALARM\", \"parameters\": \"1\","
                + " \"status\": 3, \"call\": true, \"createdAt\": \"2016-03-10T14:40:00.000Z\","
                + " \"managedAt\": \"2016-03-10T14:40:05.000Z\"}");
        // Both the new row and a visible notice are awaited, because the text check that follows
        // needs both.
        waitFor(() -> requests.getCount() == rows + 1
                && activity.findViewById(R.id.message_body).getVisibility() == View.VISIBLE);
        // The notice shows the command, the device alias and the status: ALARM with parameters "1"
        // on device 100001 with status 3 reads "Arm alarm on Furgone 01: Done".
        assertEquals("Arm alarm on Furgone 01: Done", text(activity, R.id.message_body));

        // Tab 3 is Options. An optionChanged event for contract 501, the current one, turns the
        // first row from "500 m" into "1000 m".
        showTab(activity, 3);
        ListView options = activity.findViewById(R.id.list_view_changeable_options);
        assertEquals("500 m", rowValue(options, 0));
        trigger("optionChanged", "{\"contractId\": 501, \"type\": 1, \"status\": 1, \"parameters\": \"3E8\"}");
        waitFor(() -> "1000 m".equals(rowValue(options, 0)));
    }

    @Test
    public void eventsForAnotherContractOrUserChangeNothingShown() throws Exception {
        MainActivity activity = logIn();
        waitFor(() -> servers.subscribers(CHANNEL).size() == 1);
        showTab(activity, 2);
        ListView requests = activity.findViewById(R.id.listViewRequest);
        ListView options = activity.findViewById(R.id.list_view_changeable_options);
        // The request rows, the notice text and the number of requests stored in contract 502 are
        // captured before the events, so they can be compared afterwards.
        int rows = requests.getCount();
        String notice = text(activity, R.id.message_body);
        int otherRequests = other().getCountRequests();

        // Each of these events names user 43, device 100002 or contract 502 instead of the current
        // user 42, device 100001 and contract 501.
        trigger("creditsChanged", "{\"id\": \"43\", \"credits\": 7}");
        trigger("requestChanged", "{\"id\": 7021, \"deviceId\": 100002, \"command\": \"LOCATE\", \"parameters\": \"\","
                + " \"status\": 3, \"call\": true, \"createdAt\": \"2016-03-10T14:40:00.000Z\","
                + " \"managedAt\": \"2016-03-10T14:40:05.000Z\"}");
        trigger("livemonitorChanged", "{\"deviceId\": 100002, \"latitude\": 45.5, \"longitude\": 9.3,"
                + " \"altitude\": 10, \"speed\": 30, \"online\": 1, \"status\": 2}");
        trigger("optionChanged", "{\"contractId\": 502, \"type\": 1, \"status\": 1, \"parameters\": \"3E8\"}");
        // Events arrive in order: once the last one is stored, the others were handled.
        waitFor(() -> other().getOptionByType(1).getValue().equals("1000 m"));
        // A request for a device that no fleet holds (a removed one) is dropped.
        app().updateRequest(new RequestContract("{\"id\": 7022, \"deviceId\": 199999, \"command\": \"LOCATE\","
                + " \"parameters\": \"\", \"status\": 3, \"call\": true, \"createdAt\": \"2016-03-10T14:40:00.000Z\"}"), true);

        // Contract 502 gains exactly one request, from the event for device 100002. The request
        // for device 199999, added directly, adds none because no fleet holds that device.
        assertEquals(otherRequests + 1, other().getCountRequests());
        // The credits stay at 120, and the map keeps the speed, altitude and latitude it showed
        // after login.
        assertEquals("120", text(activity, R.id.headerCredits));
        assertEquals(rows, requests.getCount());
        assertEquals(notice, text(activity, R.id.message_body));
        assertEquals("500 m", rowValue(options, 0));
        assertEquals("54 km/h · 120 m", text(activity, R.id.valueSpeed));
        assertEquals(45.464211, map(activity).getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void stopClosesTheSubscriptionAndStartOpensItAgain() throws Exception {
        MainActivity activity = logIn();
        waitFor(() -> servers.subscribers(CHANNEL).size() == 1);

        // Stopping the activity must remove the app's subscriber from the channel.
        controller.stop();
        waitFor(() -> servers.subscribers(CHANNEL).isEmpty());

        // A start refreshes the user (credits as the server has them), then the fleets: publish after both.
        Contract shown = app().getCurrentContract();
        controller.restart();
        // A new Contract object means the fleets have been reloaded. The references are compared,
        // not the values, so that the contract shown before the stop does not satisfy the wait.
        waitFor(() -> servers.subscribers(CHANNEL).size() == 1 && app().getCurrentContract() != shown);
        trigger("creditsChanged", "{\"id\": \"42\", \"credits\": 95}");
        waitFor(() -> "95".equals(text(activity, R.id.headerCredits)));

        // Stopped and started at once, as when the screen turns: the old connection is still closing.
        Set<String> closing = servers.subscribers(CHANNEL);
        // The subscriber set and the contract are captured before the quick stop and restart.
        // Requiring a different set afterwards tells the new connection apart from the old one
        // that is still closing.
        Contract refreshed = app().getCurrentContract();
        controller.stop();
        controller.restart();
        waitFor(() -> servers.subscribers(CHANNEL).size() == 1 && !servers.subscribers(CHANNEL).equals(closing)
                && app().getCurrentContract() != refreshed);
        // The value 80 differs from the earlier 95, so the wait can only pass on this event.
        trigger("creditsChanged", "{\"id\": \"42\", \"credits\": 80}");
        waitFor(() -> "80".equals(text(activity, R.id.headerCredits)));
    }

    /** The contract 502, not the current one. */
    private static Contract other() {
        // Contract 502 is found through its alias rather than its id.
        return app().getContractByAlias("Mario personale");
    }

    /** The value shown in a row of the Options tab (the first row is the parking protection). */
    private static String rowValue(ListView options, int row) {
        // The row is read by child index, so this only works for rows that are currently laid out
        // in the list.
        return ((TextView) options.getChildAt(row).findViewById(R.id.valueListItem)).getText().toString();
    }
}
