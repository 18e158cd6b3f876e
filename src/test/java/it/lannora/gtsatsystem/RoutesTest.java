/*
 * Exercises the route history from end to end. openRoutes logs in, moves MainActivity's pager to
 * the history page, sets the start and stop days through the date pickers and taps the routes
 * item. It then builds RoutesActivity from the intent MainActivity asked to start and keeps its
 * controller in routesController. Tests tap entries with tapRoute, read the map's polyline through
 * map and assertPath, and read the route pager's pages through page, pageText and chartValues,
 * idling the main looper after each action. Two tests build Route and RoutesListAdapter directly
 * from JSON to check grouping and the summary arithmetic.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * History and routes: the date range and the routes item of the history tab, the routes
 * and their details fetched from the stand-in, then RoutesActivity with its list and route maps.
 */
public class RoutesTest extends StandInTest {

    /**
     * Set by openRoutes so a test can drive the screen's lifecycle; null in tests that never call
     * it.
     */
    private ActivityController<RoutesActivity> routesController;

    // The sample's details of routes 801, 802 and 803: latitude, longitude of each point.
    private static final double[] PATH_801 = {45.464211, 9.19034, 45.4902, 9.2011, 45.5183, 9.2137};
    /**
     * Flat latitude and longitude arrays read in pairs by assertPath; 802 starts where 801 ends
     * and returns to 801's start.
     */
    private static final double[] PATH_802 = {45.5183, 9.2137, 45.551, 9.29, 45.502, 9.245, 45.464211, 9.19034};
    private static final double[] PATH_803 = {45.464211, 9.19034, 45.4712, 9.2081, 45.4781, 9.227};

    @Test
    public void historyRoutesOpenOnTheirMapsWithPagesAndNextPrevious() {
        RoutesActivity routes = openRoutes();
        // Each of the three routes already has its details when the activity opens.
        assertEquals(3, app().getRoutes().size());
        for (Route route : app().getRoutes().values()) {
            assertFalse(route.emptyDetail());
        }
        ExpandableListView list = routes.findViewById(R.id.expandableListViewRoutes);
        // Three groups, so the three routes start on three different days and tapRoute's group
        // index reaches each of them.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        tapRoute(routes, 0);
        // Tapping a route replaces the list in routes_frame with the map fragment.
        assertTrue(routes.getFragmentManager().findFragmentById(R.id.routes_frame) instanceof RouteGoogleMapFragment);
        assertPath(map(routes), PATH_801);
        assertEquals("23.45 Km", pageText(routes, 0, R.id.distance_value));
        assertEquals("35m 00s", pageText(routes, 0, R.id.time_value));
        // Average speed is distance over duration: 23.45 km in 35 minutes gives 40.20 Km/h.
        assertEquals("40.20 Km/h", pageText(routes, 0, R.id.average_speed_value));
        assertEquals("62 Km/h", pageText(routes, 0, R.id.max_speed_value));
        // Expected through the app's own Utility formatting, so the check does not depend on the
        // locale.
        assertEquals(Utility.getDateFormatted(Utility.parseDate("2016-03-09T07:30:00.000Z"), false),
                pageText(routes, 1, R.id.start_date));
        // Page 2's chart holds the three detail speeds, and page 3 holds another three-point
        // series.
        assertArrayEquals(new float[]{0, 62, 0}, chartValues(routes, 2), 0);
        assertArrayEquals(new float[]{120, 135, 140}, chartValues(routes, 3), 0);

        // Next moves to the following route in list order, 802, without going back to the list.
        shadowOf(routes).clickMenuItem(R.id.action_next_route);
        idle();
        assertPath(map(routes), PATH_802);
        assertEquals("61.20 Km", pageText(routes, 0, R.id.distance_value));

        shadowOf(routes).clickMenuItem(R.id.action_previous_route);
        idle();
        assertPath(map(routes), PATH_801);

        shadowOf(routes).clickMenuItem(android.R.id.home);
        idle();
        // Home brings back the list fragment, where both toolbar items are off.
        assertTrue(routes.getFragmentManager().findFragmentById(R.id.routes_frame) instanceof RoutesListFragment);
        assertMenu(routes, false, false);
    }

    /** The route tapped after coming back from another one is the one shown. */
    @Test
    public void routeTappedAfterAnotherShowsItself() {
        RoutesActivity routes = openRoutes();
        tapRoute(routes, 0);
        shadowOf(routes).clickMenuItem(android.R.id.home);
        idle();
        // After Home, tapping the second group's route must show 802, not 801 again.
        tapRoute(routes, 1);
        assertPath(map(routes), PATH_802);
        assertEquals("61.20 Km", pageText(routes, 0, R.id.distance_value));
    }

    /** A routes screen that is closed no longer observes the app's messages. */
    @Test
    public void closedRoutesScreenStopsObserving() {
        openRoutes();
        // Counted with the screen open; destroying it must remove exactly one observer.
        int observers = app().getObserver().countObservers();
        routesController.pause().stop().destroy();
        assertEquals(observers - 1, app().getObserver().countObservers());
    }

    /** More than 7 days between start and stop is refused; an empty answer says there are no routes. */
    @Test
    public void dateRangeCheckedAndEmptyAnswerSaysNoRoutes() {
        MainActivity activity = logIn();
        HistoryFragment history = openHistory(activity);
        // Months count from 0, so 1 is February; 1 to 9 February is 8 days, one more than the 7
        // allowed.
        pickDate(history, R.id.text_date_start, 2016, 1, 1);
        pickDate(history, R.id.text_date_stop, 2016, 1, 9);
        tapRoutesItem(history);
        // The refusal is shown in the activity's message view, with the limit 7 filled in.
        assertEquals(activity.getString(R.string.history_out_of_range, 7), text(activity, R.id.message_body));
        ((View) activity.findViewById(R.id.message_icon).getParent()).performClick();
        idle();

        // Now 2 to 9 February is 7 days, within the limit, and the answer holds no routes.
        pickDate(history, R.id.text_date_start, 2016, 1, 2);
        tapRoutesItem(history);
        waitFor(() -> activity.getString(R.string.routes_empty).equals(text(activity, R.id.message_body)));
        // With no routes, MainActivity starts no RoutesActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Routes are grouped by their start day, in the order the server sent them. */
    @Test
    public void routesGroupedByStartDay() throws Exception {
        // No login is needed: the adapter reads the routes straight from the app.
        MainActivity activity = start();
        LinkedHashMap<Integer, Route> sameDays = new LinkedHashMap<>();
        String[] starts = {"2016-03-09T10:00:00.000Z", "2016-03-09T12:00:00.000Z", "2016-03-10T10:00:00.000Z"};
        for (int i = 0; i < starts.length; i++) {
            Route route = new Route();
            // Ids 1 to 3; the first two start on 9 March and the third on 10 March.
            route.setHeader(new RouteHeader(new JSONObject().put("id", i + 1).put("startedAt", starts[i])));
            sameDays.put(i + 1, route);
        }
        // LinkedHashMap keeps insertion order, which the adapter keeps within a day.
        app().updateRoute(sameDays);
        RoutesListAdapter adapter = new RoutesListAdapter(activity);
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        // Child 1 of group 0 is id 2, so order within a day follows insertion.
        assertEquals(2, ((RouteHeader) adapter.getChild(0, 1)).getId());
        assertEquals(3, ((RouteHeader) adapter.getChild(1, 0)).getId());
    }

    /** Next is off on the last route, previous on the first, both in between are on. */
    @Test
    public void nextAndPreviousOffAtTheEnds() {
        RoutesActivity routes = openRoutes();
        tapRoute(routes, 0);
        // On the first route, previous is off and next is on.
        assertMenu(routes, false, true);
        shadowOf(routes).clickMenuItem(R.id.action_next_route);
        idle();
        assertMenu(routes, true, true);
        shadowOf(routes).clickMenuItem(R.id.action_next_route);
        idle();
        assertMenu(routes, true, false);
        // A further Next on the last route leaves route 803 shown.
        shadowOf(routes).clickMenuItem(R.id.action_next_route);
        idle();
        assertPath(map(routes), PATH_803);
    }

    /** Summary of a route: distance and duration from its header, top speed from its details. */
    @Test
    public void summaryFromHeaderAndDetails() throws Exception {
        Route route = new Route();
        // 12340 metres and 3725 seconds.
        route.setHeader(new RouteHeader(new JSONObject().put("distance", 12340).put("duration", 3725)));
        route.setDetails(new JSONArray("[{\"speed\": 7}, {\"speed\": 104}, {\"speed\": 58}]"));
        // 12340 / 1000, with two decimals.
        assertEquals("12.34 Km", route.getDistance());
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("01h 02m 05s", route.getTimeDuration());
        // 12.34 km over 3725/3600 h (about 1.0347 h) is 11.926, shown as 11.93.
        assertEquals("11.93 Km/h", route.getAverageSpeed());
        // The highest of the detail speeds 7, 104 and 58.
        assertEquals("104 Km/h", route.getHighestSpeed());
    }

    // --- helpers

    private static void idle() {
        // Runs the tasks posted to the main looper, such as fragment transactions and adapter
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HistoryFragment openHistory(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4, false);
        idle();
        // The pager's fragments are found by the tag FragmentPagerBase builds from the pager id
        // and position.
        return (HistoryFragment) activity.getFragmentManager()
                .findFragmentByTag(FragmentPagerBase.makeTag(R.id.pager, 4));
    }

    /** Taps the date text and sets the day in its date picker dialog (month from 0). */
    private static void pickDate(HistoryFragment history, int textId, int year, int month, int day) {
        history.getView().findViewById(textId).performClick();
        // The click opens a DatePickerDialog, which is the latest dialog shown.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // The positive button hands the set date to the dialog's listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void tapRoutesItem(HistoryFragment history) {
        // Item 0 of the history list is the routes item.
        shadowOf((ListView) history.getView().findViewById(R.id.listViewHistory)).performItemClick(0);
        idle();
    }

    /** Logs in, asks the history tab for the routes of 2016-03-09..11 (the sample's three), opens RoutesActivity. */
    private RoutesActivity openRoutes() {
        MainActivity activity = logIn();
        HistoryFragment history = openHistory(activity);
        // Month 2 is March: 9 to 11 March 2016 holds the three sample routes.
        pickDate(history, R.id.text_date_start, 2016, 2, 9);
        pickDate(history, R.id.text_date_stop, 2016, 2, 11);
        tapRoutesItem(history);
        // peek leaves the intent in place, and getNext then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume and makes the activity visible.
        routesController = Robolectric.buildActivity(RoutesActivity.class, intent).setup();
        return routesController.get();
    }

    /** Taps the route at the position in the list, all groups open. */
    private static void tapRoute(RoutesActivity routes, int index) {
        ExpandableListView list = routes.findViewById(R.id.expandableListViewRoutes);
        // performItemClick on an ExpandableListView takes a flat position that counts group
        // headers, so child 0 of group index is converted; index therefore selects a group, and
        // its first route is tapped.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(index, 0));
        list.performItemClick(null, flat, 0);
        idle();
    }

    private static GoogleMap map(RoutesActivity routes) {
        // A one-element array lets the lambda store the map; getMapAsync hands it over on a later
        // looper pass, hence the idle.
        final GoogleMap[] map = new GoogleMap[1];
        Fragment fragment = routes.getFragmentManager().findFragmentById(R.id.routes_frame);
        ((MapView) fragment.getView().findViewById(R.id.gmap)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The one polyline on the map goes through the points given as latitude, longitude pairs. */
    private static void assertPath(GoogleMap map, double... points) {
        List<LatLng> expected = new ArrayList<>();
        for (int i = 0; i < points.length; i += 2) {
            expected.add(new LatLng(points[i], points[i + 1]));
        }
        // Exactly one polyline, the route's path.
        assertEquals(1, map.getPolylines().size());
        assertEquals(expected, map.getPolylines().get(0).getPoints());
    }

    /** The route page at the position, after swiping the route's pager to it. */
    private static Fragment page(RoutesActivity routes, int position) {
        Fragment route = routes.getFragmentManager().findFragmentById(R.id.routes_frame);
        ViewPager pager = route.getView().findViewById(R.id.pager);
        // Moving the pager there makes it create that page's fragment, found by its tag after
        // idle.
        pager.setCurrentItem(position, false);
        idle();
        return routes.getFragmentManager().findFragmentByTag(FragmentPagerBase.makeTag(pager.getId(), position));
    }

    private static String pageText(RoutesActivity routes, int position, int textId) {
        return ((TextView) page(routes, position).getView().findViewById(textId)).getText().toString();
    }

    private static float[] chartValues(RoutesActivity routes, int position) {
        LineChart chart = page(routes, position).getView().findViewById(R.id.chart);
        // Data set 0 holds the plotted series, and each entry's value is read in order.
        List<Entry> entries = chart.getData().getDataSetByIndex(0).getYVals();
        float[] values = new float[entries.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = entries.get(i).getVal();
        }
        return values;
    }

    /** The toolbar's previous and next items as shown: enabled or not. */
    private static void assertMenu(RoutesActivity routes, boolean previous, boolean next) {
        // Idle first, so a pending rebuild of the menu has run.
        idle();
        Menu menu = ((Toolbar) routes.findViewById(R.id.tool_bar)).getMenu();
        assertEquals(previous, menu.findItem(R.id.action_previous_route).isEnabled());
        assertEquals(next, menu.findItem(R.id.action_next_route).isEnabled());
    }
}
