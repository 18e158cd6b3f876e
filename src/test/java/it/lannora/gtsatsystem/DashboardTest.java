/*
 * Checks the dashboard tab in two ways: on screen after login, and by calling
 * Contract.getDashboardData directly on contracts built in the test. The on-screen checks read the
 * visible ExpandableListView rows into "[group]" and "label: value" strings, so the tall screen
 * qualifier is what lets every row be laid out as a child. The direct checks build contract JSON
 * with contract(), pass a contract count and compare the group and row maps, which shows how the
 * device model, a transponder, the service category and the number of contracts shape the groups.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The dashboard tab (DashBoardFragment, DashboardAdapter) after login: the current contract's
 * values in groups. The screen is tall enough for every row.
 */
@Config(qualifiers = "h2000dp")
public class DashboardTest extends StandInTest {

    @Test
    public void dashboardShowsTheContractInGroupsAndFollowsTheDrawer() {
        MainActivity activity = logIn();
        // Tab 1 of the pager holds the dashboard.
        showTab(activity, 1);
        // Dates are formatted here exactly as the app formats them, so the expected rows follow
        // the test machine's locale.
        List<String> furgone = Arrays.asList("[Device]",
                "Updated: " + dateTime("2016-03-10T14:22:30Z"),
                "Last GPS fix: " + dateTime("2016-03-10T14:22:05Z"),
                "Position: Via Roma, Milano, Italia",
                "GSM signal: 48 %",
                "Altitude: 120 m",
                "Speed: 54 km/h",
                "Activated: Armed",
                "Ignition: On",
                "Engine lock: Unlocked",
                "Maintenance: Off",
                "Odometer: 1234 Km",
                "Device ID: 100001",
                "Device type: GT998T",
                "[Vehicle]",
                "Make: Fiat",
                "Model: Ducato",
                "Number plate: AB123CD",
                "[Personal service]",
                "Service: GT Personal",
                "Expires: Unlimited",
                "Credits: 120");
        // Polls because the contract data and the reverse-geocoded address arrive asynchronously.
        waitFor(() -> furgone.equals(lines(activity)));

        // The user picks the boat in the drawer; the app shows the map, then the user comes back.
        drawerRow(activity, "Barca Sole").performClick();
        // An always-true wait just lets pending work finish after the drawer tap.
        waitFor(() -> true);
        showTab(activity, 1);
        List<String> barca = lines(activity);
        // The boat's service category gives a Company service group instead of a Personal one.
        assertEquals(Arrays.asList("[Device]", "[Vehicle]", "[Company service]"), groups(barca));
        assertTrue(barca.containsAll(Arrays.asList("Activated: Disarmed", "Engine lock: Locked", "Maintenance: On",
                "Odometer: 0.82 Km", "Device type: GT990", "Make: Azimut", "Number plate: RM1234",
                "Service: GTSATFLEET", "Expires: " + date("2018-12-31T23:59:59Z"))));
        // No Altitude row for a GT990, which the direct test below also shows.
        assertFalse(barca.contains("Altitude: 0 m"));
    }

    @Test
    public void dashboardRebuildsWhenTheAddressArrives() throws Exception {
        MainActivity activity = logIn();
        showTab(activity, 1);
        // Without the subscription to the user's private channel the triggered event would be
        // lost.
        waitFor(() -> !servers.subscribers("private-user-42").isEmpty());
        // The van moves to a place not looked up yet: the position row shows the address once it
        // arrives.
        trigger("livemonitorChanged", "{\"deviceId\": 100001, \"latitude\": 45.5183, \"longitude\": 9.2137,"
                + " \"speed\": 30, \"online\": 1, \"status\": 2, \"inputStatus\": 1}");
        waitFor(() -> lines(activity).contains("Position: Viale Fulvio Testi, Milano, Italia"));
        // The same event also updated the speed row.
        assertTrue(lines(activity).contains("Speed: 30 km/h"));
    }

    @Test
    public void groupsFollowTheDeviceKindTheTransponderAndTheServices() throws Exception {
        // The personal service shows the user's credits, so the user is set before any contract is
        // built.
        app().updateUser(new User(new JSONObject("{\"id\": 42, \"credits\": 7}")));

        // A personal device model gives only the Device and Personal service groups.
        LinkedHashMap<String, LinkedHashMap<String, String>> personal = dashboard(contract("GT995TR",
                "{\"battery\": 3735}", "{\"name\": \"GT Personal\", \"category\": 1}"), 2);
        assertEquals(Arrays.asList("Device", "Personal service"), new ArrayList<>(personal.keySet()));
        // The battery row is a percentage computed from the raw value, not the raw value passed
        // through.
        assertEquals("50 %", personal.get("Device").get("Battery"));
        assertFalse(personal.get("Device").containsKey("Activated"));
        assertEquals("7", personal.get("Personal service").get("Credits"));

        // A transponder with a serial number adds a Driver group with its signal and battery as
        // percentages.
        String driver = "{\"name\": \"Luigi Bianchi\", \"serialNumber\": \"TR-0042\", \"signalLevel\": 80, \"batteryLevel\": 95}";
        LinkedHashMap<String, LinkedHashMap<String, String>> boat = dashboard(contract("GT990",
                "{\"transponder\": " + driver + "}", "{\"name\": \"GTSATFLEET\", \"category\": 2}"), 2);
        assertEquals(Arrays.asList("Device", "Vehicle", "Driver", "Company service"), new ArrayList<>(boat.keySet()));
        assertFalse(boat.get("Device").containsKey("Altitude"));
        assertEquals("{Driver=Luigi Bianchi, Transponder serial=TR-0042, Transponder signal=80 %,"
                + " Transponder battery=95 %}", boat.get("Driver").toString());
        // Service category 2 gives a Company service group with only the service name.
        assertEquals("{Service=GTSATFLEET}", boat.get("Company service").toString());

        // A transponder without a serial number adds no Driver group, and category 3 adds no
        // service group.
        LinkedHashMap<String, LinkedHashMap<String, String>> noSerial = dashboard(contract("GT998T",
                "{\"transponder\": {\"name\": \"Luigi Bianchi\"}}", "{\"name\": \"Other\", \"category\": 3}"), 2);
        assertEquals(Arrays.asList("Device", "Vehicle"), new ArrayList<>(noSerial.keySet()));
        assertTrue(noSerial.get("Device").containsKey("Altitude"));
    }

    @Test
    public void personalExpiryIsShownOnlyForTheOnlyContract() throws Exception {
        User user = new User(new JSONObject("{\"id\": 42, \"credits\": 7, \"lastRechargeAt\": \"2016-01-15T10:00:00.000Z\"}"));
        app().updateUser(user);
        String dated = "{\"name\": \"GT Personal\", \"category\": 1, \"expireAt\": \"2017-06-01T12:00:00.000Z\"}";
        String undated = "{\"name\": \"GT Personal\", \"category\": 1, \"expireAt\": null}";

        // A dated expiry is shown only when the user has a single contract; with two, the row
        // reads Unlimited.
        assertEquals(date("2017-06-01T12:00:00Z"), expiry(contract("GT995TR", "{}", dated), 1));
        assertEquals("Unlimited", expiry(contract("GT995TR", "{}", dated), 2));
        // Without a date: the last recharge plus one year, two years beyond three contracts.
        user.setContractsCount(3);
        assertEquals(date("2017-01-14T10:00:00Z"), expiry(contract("GT995TR", "{}", undated), 1));
        user.setContractsCount(4);
        assertEquals(date("2018-01-14T10:00:00Z"), expiry(contract("GT995TR", "{}", undated), 1));
    }

    private static String expiry(JSONObject contract, int contracts) {
        return dashboard(contract, contracts).get("Personal service").get("Expires");
    }

    private static LinkedHashMap<String, LinkedHashMap<String, String>> dashboard(JSONObject contract, int contracts) {
        // Uses the short address style, the same style that lines() sees in the Position row.
        return new Contract(contract, contracts).getDashboardData(ReverseGeocoder.STYLE_SHORT);
    }

    private static JSONObject contract(String model, String live, String service) throws Exception {
        // Builds a minimal contract: a fixed id, an alias, the device model, the given live fields
        // plus fixed coordinates, and a single service.
        return new JSONObject()
                .put("id", 600).put("alias", "Test " + model)
                .put("device", new JSONObject().put("id", "100900").put("model", new JSONObject().put("name", model)))
                .put("livemonitor", new JSONObject(live).put("latitude", 45.4642).put("longitude", 9.1903))
                .put("services", new JSONArray().put(new JSONObject(service)));
    }

    private static String dateTime(String iso) {
        // A short date with a medium time, matching the app's format for the Updated and Last GPS
        // fix rows.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date.from(Instant.parse(iso)));
    }

    private static String date(String iso) {
        // Android's date format depends on the app context's locale and settings, as the Expires
        // row does.
        return android.text.format.DateFormat.getDateFormat(app()).format(Date.from(Instant.parse(iso)));
    }

    /** The dashboard rows as shown: "[group]" for a group header, "label: value" for a row. */
    private static List<String> lines(MainActivity activity) {
        // Only rows laid out as children are read, so anything off screen would be missing.
        ExpandableListView list = activity.findViewById(R.id.listViewStatoSistema);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.list_header_description);
            // Only group rows contain the header view; every other row is read as a label and a
            // value.
            if (header != null) {
                lines.add("[" + header.getText() + "]");
            } else {
                lines.add(((TextView) row.findViewById(R.id.iconListItem)).getText() + ": "
                        + ((TextView) row.findViewById(R.id.valueListItem)).getText());
            }
        }
        return lines;
    }

    private static List<String> groups(List<String> lines) {
        List<String> groups = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("[")) {
                groups.add(line);
            }
        }
        return groups;
    }
}
