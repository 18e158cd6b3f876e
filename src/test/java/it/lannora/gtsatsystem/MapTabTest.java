/*
 * Exercises the map tab after login. It covers the vehicle marker and its info panel, the zoom,
 * map-type and centre buttons, the user-position button with its permission request and distance
 * text, the ReverseGeocoder address cache, and the redrawing of the marker when the tab's view is
 * rebuilt. One test restarts the servers with a copy of the sample data whose fleets have no
 * contracts. The helpers at the end answer the permission request as the system would, build GPS
 * locations, measure distance from the vehicle, and click a view then wait.
 */
package it.lannora.gtsatsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import stubs.server.StandIns;

/**
 * The map tab (MapGoogleFragment) through the Maps stand-in, after login with the sample data.
 */
public class MapTabTest extends StandInTest {

    @Test
    public void mapShowsTheVehicleAndItsButtonsWork() {
        MainActivity activity = logIn();
        GoogleMap map = map(activity);
        // The address arrives later from the geocoder, so the test waits for it before checking
        // the marker.
        waitFor(() -> "Via Roma, Milano, Italia".equals(text(activity, R.id.lastLocation)));
        assertEquals(1, map.getMarkers().size());
        Marker vehicle = map.getMarkers().get(0);
        assertEquals(new LatLng(45.464211, 9.19034), vehicle.getPosition());
        assertEquals("Furgone 01", vehicle.getTitle());
        assertEquals("54 km/h · 120 m", text(activity, R.id.valueSpeed));
        // The expected date is built with the default locale's medium style rather than written
        // out, so it matches whatever locale the test runs in.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
                .format(Date.from(Instant.parse("2016-03-10T14:22:05Z"))), text(activity, R.id.lastLocationDate));
        // Login leaves the camera at zoom 18, and each zoom button moves it by one level.
        assertEquals(18, map.getCameraPosition().zoom, 0);

        click(activity, R.id.zoom_in);
        assertEquals(19, map.getCameraPosition().zoom, 0);
        click(activity, R.id.zoom_out);
        assertEquals(18, map.getCameraPosition().zoom, 0);

        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // The map-type button cycles through normal, hybrid, terrain and back to normal.
        click(activity, R.id.switch_map);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click(activity, R.id.switch_map);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        click(activity, R.id.switch_map);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // The user has moved the map away; the centre button brings the vehicle back.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(44.0, 8.0)).zoom(18).build()));
        // Centring moves only the target onto the vehicle and keeps the zoom the user had.
        click(activity, R.id.center_loc);
        assertEquals(vehicle.getPosition(), map.getCameraPosition().target);
        assertEquals(18, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void zoomButtonsStayStrictlyInsideZeroToTwenty() {
        MainActivity activity = logIn();
        GoogleMap map = map(activity);
        // Five zoom-in taps from 18 stop at 19, and 25 zoom-out taps then stop at 1, so the
        // buttons never reach 0 or 20.
        for (int i = 0; i < 5; i++) {
            click(activity, R.id.zoom_in);
        }
        assertEquals(19, map.getCameraPosition().zoom, 0);
        for (int i = 0; i < 25; i++) {
            click(activity, R.id.zoom_out);
        }
        assertEquals(1, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void userPositionAsksThePermissionThenShowsTheDistance() {
        MainActivity activity = logIn();
        GoogleMap map = map(activity);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // The last known GPS fix is about 640 m from the vehicle, so the first distance shown is
        // in metres.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.4700, 9.1900));

        // Denied: nothing is shown.
        click(activity, R.id.show_position);
        // With a DENIED answer, the location layer stays off and the distance text stays
        // invisible.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.userDistance).getVisibility());

        // Asked again and granted: within 5 km the distance is in metres and centring fits both.
        click(activity, R.id.show_position);
        // Granting the permission on the application before the GRANTED answer makes the
        // permission state match the answer the fragment receives.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(map.isMyLocationEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userDistance).getVisibility());
        // 643 m is the distance from 45.4700, 9.1900 to the vehicle at 45.464211, 9.19034. It is
        // under 5 km, so it is shown in whole metres.
        assertEquals("643 m", text(activity, R.id.userDistance));
        click(activity, R.id.center_loc);
        // With the user close by, centring targets the midpoint between the two positions:
        // (45.4700 + 45.464211) / 2 = 45.4671055.
        assertEquals((45.4700 + 45.464211) / 2, map.getCameraPosition().target.latitude, 1e-9);

        // The user travels to Genoa: beyond 5 km the distance is in Km and centring shows the vehicle.
        shadowOf(locationManager).simulateLocation(location(44.4056, 8.9463));
        // The location update is handled later, so the test waits for the unit to change before
        // comparing the text.
        waitFor(() -> text(activity, R.id.userDistance).endsWith(" Km"));
        // The expected text is the distance in metres divided by 1000, with two decimals,
        // formatted by String.format in the default locale.
        assertEquals(String.format("%.2f Km", (double) distance(44.4056, 8.9463) / 1000), text(activity, R.id.userDistance));
        click(activity, R.id.center_loc);
        // With the user this far away, centring targets the vehicle alone instead of the midpoint.
        assertEquals(45.464211, map.getCameraPosition().target.latitude, 1e-9);

        // Tapped again: the user position is switched off.
        click(activity, R.id.show_position);
        assertFalse(map.isMyLocationEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.userDistance).getVisibility());
    }

    @Test
    public void addressesAreCachedByTheirCoordinatesRoundedToSixDecimals() {
        // Not cached yet: the coordinates are shown while the geocoder is asked.
        assertEquals("45.5183 / 9.2137", app().getAddressFromGeocoder(45.5183, 9.2137, ReverseGeocoder.STYLE_SHORT));
        String key = ReverseGeocoder.getLocationKey(45.5183, 9.2137);
        // The key is each coordinate with six decimals, joined by "-": 45.5183 becomes 45.518300
        // and 9.2137 becomes 9.213700.
        assertEquals("45.518300-9.213700", key);
        waitFor(() -> app().isAddressInCache(key));
        assertEquals("Viale Fulvio Testi, Milano, Italia",
                app().getAddressFromGeocoder(45.5183, 9.2137, ReverseGeocoder.STYLE_SHORT));
        // 45.51830004 and 9.21369996 round to the same six-decimal key, so they hit the cached
        // entry, here in long style. 45.518301 differs in the sixth decimal, so it misses and
        // shows coordinates.
        assertEquals("Viale Fulvio Testi, 20126 Milano MI, Italia",
                app().getAddressFromGeocoder(45.51830004, 9.21369996, ReverseGeocoder.STYLE_LONG));
        assertEquals("45.518301 / 9.2137", app().getAddressFromGeocoder(45.518301, 9.2137, ReverseGeocoder.STYLE_SHORT));

        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ITALY);
            // Under the Italian locale the key still uses a dot as the decimal separator. A
            // negative longitude gives a double hyphen: the "-" separator followed by "-9.250000".
            assertEquals("45.500000--9.250000", ReverseGeocoder.getLocationKey(45.5, -9.25));
        } finally {
            // The default locale is restored in finally, so later tests are not affected even if
            // the assertion fails.
            Locale.setDefault(locale);
        }
    }

    /** Back on the map from a tab two away, where a contract was tapped: its vehicle is on the new map. */
    @Test
    public void vehicleShownAgainWhenTheMapTabComesBack() {
        MainActivity activity = logIn();
        assertEquals(1, map(activity).getMarkers().size());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false); // the map's view goes
        waitFor(() -> true);
        // Tapping a drawer alias returns to the map tab, whose new map must show the tapped
        // contract's marker.
        drawerRow(activity, "Mario personale").performClick(); // back to the map tab
        waitFor(() -> true);
        // The map is fetched again after the tab returns rather than reusing the earlier one.
        GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        assertEquals("Mario personale", map.getMarkers().get(0).getTitle());
    }

    /** An account whose fleets hold no contracts: no vehicle, no commands, empty tabs; centre and user position still work. */
    @Test
    public void accountWithoutContractsHasNoVehicleToCentreOrMeasure() throws Exception {
        // The sample data is read, every fleet's contracts are replaced with an empty array, and
        // the result is written to a temporary file.
        JsonObject data = new JsonParser().parse(new String(
                Files.readAllBytes(Paths.get("stubs/data/sample.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement fleet : data.getAsJsonArray("fleets")) {
            fleet.getAsJsonObject().add("contracts", new JsonArray());
        }
        Path file = Files.createTempFile("no-contracts", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        servers.stop();
        // New servers are started on that file, and the system property points the app at their
        // URL before the activity starts.
        servers = StandIns.start(0, file.toString());
        System.setProperty("gtsatsystem.server", servers.url());

        MainActivity activity = start();
        typeLogin(activity, "mario.rossi", "secret");
        waitFor(() -> app().isLoggedIn() && activity.findViewById(R.id.gmap) != null);
        // The options menu is rebuilt after login so that its items reflect an account with no
        // contract.
        activity.invalidateOptionsMenu();
        waitFor(() -> true);
        Menu menu = ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu();
        // With no contracts the locate action is hidden, while the settings action stays visible.
        assertFalse(menu.findItem(R.id.action_locate).isVisible());
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        GoogleMap map = map(activity);
        assertTrue(map.getMarkers().isEmpty());

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.4700, 9.1900));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission was granted beforehand, so the tap turns on the location layer without
        // any dialog to answer.
        click(activity, R.id.show_position);
        assertTrue(map.isMyLocationEnabled());
        shadowOf(locationManager).simulateLocation(location(44.4056, 8.9463));
        waitFor(() -> true);
        CameraPosition camera = map.getCameraPosition();
        click(activity, R.id.center_loc);
        // With no vehicle, centring leaves the very same CameraPosition object in place, so the
        // camera did not move even though the user's position is known.
        assertSame(camera, map.getCameraPosition());
        assertTrue(map.getMarkers().isEmpty());

        ViewPager pager = activity.findViewById(R.id.pager);
        // Tabs 1 to 4 are opened in turn so that their lists are created. The Options and History
        // lists must then be empty.
        for (int tab = 1; tab < 5; tab++) {
            pager.setCurrentItem(tab, false);
            waitFor(() -> true);
        }
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view_changeable_options)).getCount());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listViewHistory)).getCount());
    }

    /** The system's permission dialog answers the fragment's request with the user's choice. */
    private static void answerPermission(MainActivity activity, int result) {
        // Takes the permission request that the fragment started for a result, and checks that it
        // is the platform's permission-request action.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.intent.getAction());
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Delivers RESULT_OK with one name and one result for ACCESS_FINE_LOCATION, as the system
        // dialog would.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        waitFor(() -> true);
    }

    private static float distance(double latitude, double longitude) {
        float[] result = new float[1];
        // Distance in metres from the given point to the vehicle at 45.464211, 9.19034.
        Location.distanceBetween(latitude, longitude, 45.464211, 9.19034, result);
        return result[0];
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        waitFor(() -> true);
    }
}
