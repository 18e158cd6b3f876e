/*
 * Checks the navigation drawer after login: its header, the fleet rows with their contracts,
 * search filtering, and a tap that makes a contract current, switches the pager to tab 0, marks
 * the row and shows that contract on the map. It also tests Contract.getDrawerStatus directly on
 * built JSON, where the first rule to match picks the status text and colour. rows() reads only
 * the RecyclerView children that are laid out, which is why the tall screen qualifier is needed.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The drawer (MyRecyclerAdapter) after login: header, fleets and contracts, search, and a tap that
 * makes a contract current. The screen is tall enough for every drawer row.
 */
@Config(qualifiers = "h800dp")
public class DrawerTest extends StandInTest {

    /**
     * Expected contract rows in the form "alias | status | place", as rows() builds them.
     */
    private static final String FURGONE = "Furgone 01 | ARMED | Via Roma, Milano, Italia";
    private static final String MARIO = "Mario personale | LOW BATTERY | Via Porpora, Milano, Italia";
    private static final String BARCA = "Barca Sole | MAINTENANCE | Via XX Settembre, Genova, Italia";

    @Test
    public void drawerListsFleetsSearchesAndSwitchesTheContract() throws Exception {
        MainActivity activity = logIn();
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        // Waits for the last row, since addresses and data fill in asynchronously.
        waitFor(() -> rows(drawer).contains(BARCA));
        assertEquals("Mario Rossi", text(drawer, R.id.headerText));
        assertEquals("120", text(drawer, R.id.headerCredits));
        // Each fleet name is followed by its own contracts.
        assertEquals(Arrays.asList("Flotta Nord", FURGONE, MARIO, "Nautica", BARCA), rows(drawer));

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // The search runs while the drawer is open and without animation, so no frames need to
        // run.
        drawerLayout.openDrawer(GravityCompat.START, false);
        ((EditText) drawer.findViewById(R.id.headerSearchField)).setText("SOLE");
        drawer.findViewById(R.id.headerSearchIcon).performClick();
        waitFor(() -> true);
        // Filtering keeps a matching contract together with its fleet's header row.
        assertEquals(Arrays.asList("Nautica", BARCA), rows(drawer));
        drawerLayout.closeDrawer(GravityCompat.START, false);
        waitFor(() -> true);
        // Closing the drawer brings back the full, unfiltered list.
        assertEquals(Arrays.asList("Flotta Nord", FURGONE, MARIO, "Nautica", BARCA), rows(drawer));

        // Another phone asked for Mario personale's position: the server holds a request for 502.
        postRequest(502, "{\"deviceId\": \"100002\", \"command\": \"LOCATE\", \"parameters\": \"\"}");
        ViewPager pager = activity.findViewById(R.id.pager);
        // Moving to tab 2 first lets the test show that the tap returns the pager to tab 0.
        pager.setCurrentItem(2);
        waitFor(() -> true);
        drawerRow(activity, "Mario personale").performClick();
        // A count of 1 shows that the tap loaded this contract's requests from the server.
        waitFor(() -> app().getCurrentContract().getCountRequests() == 1);
        assertEquals("Mario personale", app().getCurrentContract().getAlias());
        assertEquals("Mario personale", activity.getSupportActionBar().getTitle().toString());
        assertEquals(0, pager.getCurrentItem());
        // Only the current contract's row gets the selected colour; the others keep the light
        // background.
        assertEquals(activity.getResources().getColor(R.color.drawer_selected_item), background(drawerRow(activity, "Mario personale")));
        assertEquals(activity.getResources().getColor(R.color.backgroud_color_light), background(drawerRow(activity, "Furgone 01")));
        GoogleMap map = map(activity);
        // The map shows just one marker, for the current contract.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Mario personale", map.getMarkers().get(0).getTitle());
        assertEquals(45.4781, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void drawerStatusFollowsTheLiveStateInPriorityOrder() throws Exception {
        // Personal devices: low battery > stopped > moving > off.
        assertStatus("GT995TR", "{\"systemStatus\": 256, \"status\": 1}", R.string.drawer_st_battery, R.color.rosso);
        assertStatus("GT995TRP", "{\"status\": 1}", R.string.drawer_st_stopped, R.color.amber);
        assertStatus("GT995TR", "{\"status\": 2, \"alarmStatus\": 1}", R.string.drawer_st_in_motion, R.color.green);
        assertStatus("GT995TR", "{\"status\": 3}", R.string.drawer_st_turned_off, R.color.purple);
        // When no rule matches, the text is empty and the background is the light one.
        assertStatus("GT995TR", "{\"status\": 0}", 0, R.color.backgroud_color_light);
        // Vehicles: armed > maintenance > engine on > engine locked.
        assertStatus("GT998T", "{\"alarmStatus\": 65, \"systemStatus\": 128, \"inputStatus\": 1}", R.string.drawer_st_armed, R.color.purple);
        assertStatus("GT990", "{\"alarmStatus\": 64, \"systemStatus\": 128, \"inputStatus\": 1}", R.string.drawer_st_maintenance, R.color.amber);
        // For a vehicle, status 3 does not mean turned off; the input status gives engine on.
        assertStatus("GT998T", "{\"alarmStatus\": 64, \"inputStatus\": 1, \"status\": 3}", R.string.drawer_st_engine_on, R.color.green);
        assertStatus("GT998T", "{\"alarmStatus\": 64, \"systemStatus\": 256}", R.string.drawer_st_engine_locked, R.color.rosso);
        // A lower-case model name falls into neither group, so the model match is case-sensitive.
        assertStatus("gt995tr", "{\"status\": 2, \"systemStatus\": 256}", 0, R.color.backgroud_color_light);
    }

    @Test
    public void searchMatchesAliasesInAnyCaseAndEmptyTextRestoresTheList() {
        MainActivity activity = logIn();
        RecyclerView drawer = activity.findViewById(R.id.RecyclerView);
        waitFor(() -> rows(drawer).contains(BARCA));

        search(drawer, "mArIo");
        // Matching ignores case.
        assertEquals(Arrays.asList("Flotta Nord", MARIO), rows(drawer));
        search(drawer, "e");
        // "e" appears in every alias, so the whole list stays.
        assertEquals(Arrays.asList("Flotta Nord", FURGONE, MARIO, "Nautica", BARCA), rows(drawer));
        search(drawer, "camion");
        // With no match, the fleet headers disappear too.
        assertEquals(Collections.emptyList(), rows(drawer));
        search(drawer, "");
        assertEquals(Arrays.asList("Flotta Nord", FURGONE, MARIO, "Nautica", BARCA), rows(drawer));
        // Empty text also leaves search mode.
        assertEquals(false, ((MyRecyclerAdapter) drawer.getAdapter()).isSearching());
    }

    /** Types the text in the header's search field and presses the keyboard's search key. */
    private static void search(RecyclerView drawer, String text) {
        EditText field = drawer.findViewById(R.id.headerSearchField);
        field.setText(text);
        // Sends the keyboard's search action straight to the field, as pressing the key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> true);
    }

    private static void assertStatus(String model, String live, int text, int colour) throws Exception {
        JSONObject json = new JSONObject()
                .put("alias", model + " " + live)
                .put("device", new JSONObject().put("id", "1").put("model", new JSONObject().put("name", model)))
                .put("livemonitor", new JSONObject(live));
        Pair<String, Integer> status = new Contract(json).getDrawerStatus();
        // A text id of 0 stands for an expected empty status.
        assertEquals(model + " " + live, text == 0 ? "" : app().getString(text), status.first);
        assertEquals(model + " " + live, app().getResources().getColor(colour), (int) status.second);
    }

    /** The drawer's rows below the header: a fleet's name, or "alias | STATUS | place" for a contract. */
    private static List<String> rows(RecyclerView drawer) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            // A row is told apart by which view it contains; the header row has neither view and
            // is skipped.
            if (row.findViewById(R.id.rowFleetText) != null) {
                rows.add(text(row, R.id.rowFleetText));
            } else if (row.findViewById(R.id.rowAliasText) != null) {
                rows.add(text(row, R.id.rowAliasText) + " | " + text(row, R.id.rowStatusText) + " | "
                        + text(row, R.id.rowLocationText));
            }
        }
        return rows;
    }

    private static int background(View view) {
        // Row backgrounds are expected to be plain colours, so the cast to ColorDrawable gives the
        // colour to compare.
        return ((ColorDrawable) view.getBackground()).getColor();
    }
}
