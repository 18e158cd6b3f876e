/*
 * Drives the options tab of a logged-in session through Robolectric and checks how ContractOptions
 * turns an option's type, status and hex parameters into shown text, picker entries and outgoing
 * commands. openOptionsTab, rows and tap act on the real list the way a user does. rows reads the
 * laid-out children in order, and tap relies on that order to turn a description into a list
 * position. Each helper idles the main looper so posted UI work has run before anything is read,
 * and all three are package-visible statics that other tests can reuse.
 */
package it.lannora.gtsatsystem;

import static it.lannora.gtsatsystem.CommandsTest.messagesSent;
import static it.lannora.gtsatsystem.CommandsTest.press;
import static it.lannora.gtsatsystem.CommandsTest.serverRequests;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OptionsTest extends StandInTest {

    @Test
    public void optionsTabShowsValuesAndSendsAChangedOne() throws Exception {
        MainActivity activity = logIn();
        ListView list = openOptionsTab(activity);
        Map<String, String> rows = rows(list);
        assertEquals("500 m", rows.get("Parking protection"));
        assertEquals("Enabled", rows.get("Routes"));
        assertEquals("Voice", rows.get("Speed camera alert"));
        assertEquals("Disabled", rows.get("Time monitor"));
        assertEquals("Medium", rows.get("Speaker volume"));
        assertEquals("(running)", rows.get("Speed limit"));
        // Requests already recorded for contract 501, so the new one sits at index before and the
        // count must grow by exactly one.
        int before = serverRequests(501).length();
        // Kept here and checked after the dialog presses below, so it has to collect messages sent
        // after this point.
        List<String> messages = messagesSent();

        // A running option opens no picker.
        assertNull(tap(list, "Speed limit"));

        // The same value again sends nothing.
        NumberPicker picker = tap(list, "Speed camera alert");
        // The picker opens on the option's current value: the entry shown at its index is Voice.
        assertEquals("Voice", picker.getDisplayedValues()[picker.getValue()]);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("This value is already set."), messages);

        // Parking 500 m -> 1000 m.
        picker = tap(list, "Parking protection");
        // The current 500 m is at index 2, and setting index 3 picks 1000 m.
        assertArrayEquals(new String[]{"Disabled", "250 m", "500 m", "1000 m", "1500 m", "2000 m"},
                picker.getDisplayedValues());
        assertEquals(2, picker.getValue());
        picker.setValue(3);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The server's reply marks the option running; the list reloads on OptionChanged.
        waitFor(() -> "(running)".equals(rows(list).get("Parking protection")));
        JSONArray recorded = serverRequests(501);
        assertEquals(before + 1, recorded.length());
        JSONObject sent = recorded.getJSONObject(before);
        assertEquals("PARKING_PROTECTION", sent.getString("command"));
        // 3E8 is 1000 in hex, the value of index 3 picked above.
        assertEquals("4|3E8", sent.getString("parameters"));

        // optionChanged from Pusher brings the new value.
        app().updateOption("{\"contractId\": 501, \"type\": 1, \"status\": 1, \"parameters\": \"3E8\"}");
        // Idling lets the posted list refresh run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1000 m", rows(list).get("Parking protection"));

        // Another contract from the drawer: its own options.
        activity.onDrawerListClick("100002");
        // The options tab is opened again to get the list of the newly selected contract, which
        // shows just these two options.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("Time monitor", "15 min", "Parking protection", "Disabled"),
                rows(openOptionsTab(activity)));
    }

    @Test
    public void pickedValuesAreSentAsHexCommands() throws Exception {
        logIn();
        Contract furgone = app().getContractByAlias("Furgone 01");
        // Numeric: value 0 disables ("2"); otherwise "1" re-enables a disabled option, "4" changes.
        assertCommand("SPEED_LIMIT", "1|32", option(furgone, 5, 2, ""), 3);
        assertCommand("SPEED_LIMIT", "4|32", option(furgone, 5, 1, "5A"), 3);
        assertCommand("SPEED_LIMIT", "2", option(furgone, 5, 1, "5A"), 0);
        // Status 3 also counts as disabled; index 4 of the parking list is 1500 m, sent as 5DC.
        assertCommand("PARKING_PROTECTION", "1|5DC", option(furgone, 1, 3, "1F4"), 4);
        // List: radar and speaker cannot be disabled, so 0 is sent as a value.
        assertCommand("POI", "4|0", option(furgone, 6, 1, "2"), 0);
        // Speaker index 2 (High) goes out as 3, while the stored "2" shows as Medium at index 1
        // (see the assertPicker below); the radar's index 0 goes out as 0.
        assertCommand("GAIN_SPEAKER", "4|3", option(furgone, 22, 1, "2"), 2);
        // On/off: the action alone.
        assertCommand("ROUTES", "1", option(furgone, 2, 2, ""), 1);
        assertCommand("ROUTES", "2", option(furgone, 2, 1, ""), 0);
        // Time monitor: 1..15 then steps of 5; index 16 is 20 minutes.
        assertCommand("TIME_MONITOR", "1|14", furgone.getOptionByType(8), 16);

        // The picker's values follow the device model and vehicle type.
        assertPicker(new String[]{"Disabled", "5 min", "10 min", "15 min", "20 min", "25 min", "30 min"}, 3,
                app().getContractByAlias("Mario personale").getOptionByType(8));
        // Barca Sole's parking list has a 100 m entry and no 250 m or 500 m, unlike the six-entry
        // list in the tab test.
        assertPicker(new String[]{"Disabled", "100 m", "1000 m", "1500 m", "2000 m"}, 1,
                app().getContractByAlias("Barca Sole").getOptionByType(1));
        assertPicker(new String[]{"Off", "Beep", "Voice"}, 2, furgone.getOptionByType(6));
        assertPicker(new String[]{"Low", "Medium", "High"}, 1, furgone.getOptionByType(22));
    }

    @Test
    public void optionValuesAreReadAsHex() throws Exception {
        logIn();
        Contract furgone = app().getContractByAlias("Furgone 01");
        // 1F4 is 500 in hex; status 3 shows Disabled whatever the parameters, and status 6 shows
        // an empty text.
        assertEquals("500 m", option(furgone, 1, 1, "1F4").getValue());
        assertEquals("Disabled", option(furgone, 1, 3, "1F4").getValue());
        assertEquals("", option(furgone, 1, 6, "1F4").getValue());
        // An empty radar parameter shows Disabled; an on/off option with status 1 shows Enabled.
        assertEquals("Disabled", option(furgone, 6, 1, "").getValue());
        assertEquals("Enabled", option(furgone, 2, 1, "").getValue());

        // optionChanged data: bare hex is stored upper-case; "action|value" does not parse and
        // keeps the old value, the status is taken all the same.
        ContractOptions speed = option(furgone, 5, 6, "5A");
        // 6e is 110, which the speed option shows as 110 Km/h.
        speed.updateData(new JSONObject("{\"status\": 1, \"parameters\": \"6e\"}"));
        assertEquals("6E", speed.getParameters());
        assertEquals("110 Km/h", speed.getValue());
        speed.updateData(new JSONObject("{\"status\": 1, \"parameters\": \"4|32\"}"));
        assertEquals("110 Km/h", speed.getValue());
        speed.updateData(new JSONObject("{\"status\": 2, \"parameters\": \"4|32\"}"));
        assertEquals("Disabled", speed.getValue());

        // A change is told by the shown text: 110 is index 9 of 0, 30, 40, ... 190.
        speed = option(furgone, 5, 1, "6E");
        // Index 9 maps back to 110 Km/h, the same text, so it is no change; index 10 is 120 and
        // differs.
        assertFalse(speed.isValueChanged(9));
        assertTrue(speed.isValueChanged(10));
        // A disabled option picking index 0 (Disabled) is no change either.
        assertFalse(option(furgone, 5, 2, "6E").isValueChanged(0));
    }

    private static ContractOptions option(Contract contract, int type, int status, String parameters)
            throws Exception {
        // Every option built here belongs to contract 501; the parameters go in as given, hex or
        // empty.
        JSONObject json = new JSONObject().put("contractId", 501).put("type", type).put("status", status)
                .put("parameters", parameters);
        return new ContractOptions(json, contract);
    }

    private static void assertCommand(String name, String parameters, ContractOptions option, int index) {
        Command command = option.getCommand(index);
        assertEquals(name, command.getCommand());
        assertEquals(parameters, command.getParameter());
    }

    private static void assertPicker(String[] values, int selected, ContractOptions option) {
        // Builds the picker outside any dialog, from the application context.
        NumberPicker picker = option.getRangeSelection(app());
        assertArrayEquals(values, picker.getDisplayedValues());
        // The maximum index must be the last displayed entry, so the picker offers no position
        // without text.
        assertEquals(values.length - 1, picker.getMaxValue());
        assertEquals(selected, picker.getValue());
    }

    /** Taps the Options tab, as a user does; returns the options list. */
    static ListView openOptionsTab(MainActivity activity) {
        // The tabs view's first child is the strip holding one view per tab; index 3, the fourth,
        // is Options.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(3).performClick();
        // Idling lets the pager switch and the list fill before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.list_view_changeable_options);
    }

    /** Description to value of the rows shown; "(running)" for a row with its spinner. */
    static Map<String, String> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps on-screen order, which tap uses to turn a description into a position; two rows
        // with the same description would merge into one entry.
        Map<String, String> rows = new LinkedHashMap<>();
        // Only rows currently laid out as children of the list are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String description = ((TextView) row.findViewById(R.id.descriptionListItem)).getText().toString();
            // A row whose progress bar is visible is reported as (running) instead of by its value
            // text.
            boolean running = row.findViewById(R.id.progressBarRunning).getVisibility() == View.VISIBLE;
            rows.put(description, running ? "(running)"
                    : ((TextView) row.findViewById(R.id.valueListItem)).getText().toString());
        }
        return rows;
    }

    /** Taps the row of that option; returns the picker of the dialog that opens. */
    static NumberPicker tap(ListView list, String description) {
        // If the tap opens no dialog, the latest dialog stays this same object and tap returns
        // null.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        List<String> descriptions = List.copyOf(rows(list).keySet());
        // The description has to be among the rows shown.
        int position = descriptions.indexOf(description);
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken to be the NumberPicker.
        return dialog == before ? null : (NumberPicker) shadowOf(dialog).getView();
    }
}
