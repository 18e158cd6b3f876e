/*
 * Shows one route on a Google map inside a fragment: green start and red stop markers, a blue
 * polyline through the route's detail points, and a ViewPager of route pages. onCreateView reads
 * the route id from the "Id" argument and restores style, zoom and page from the saved state or,
 * when there is none, from the shared preference and the bundle kept in the application; it then
 * requests the map asynchronously. onMapReady stores the map, applies style and zoom, and calls
 * setRouteToView, which draws markers and path, fits the camera and refreshes the pager. While
 * gMap is null, the helpers that touch the map return early or skip that work. onPause and
 * onSaveInstanceState store the state in the application for the next instance.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RouteGoogleMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

    private static final String DEBUG_TAG = "RouteGoogleMapFragment";
    private static final String COLOR_START = "32CD32";
    private static final double MAP_PADDING = 0.01;
    private static final int WIDTH_PATH = 4;
    private static final String COLOR_STOP = "E26858";
    private static final float ZOOM_LEVEL_MAX = 20;
    private static final float ZOOM_LEVEL_MIN = 0;
    /**
     * These four keys are used both in the instance state bundle and in the bundle kept in the
     * application.
     */
    private static final String TAG_CURRENT_MAP_ZOOM = "CURRENT_ZOOM_LEVEL";
    private static final String TAG_CURRENT_TYPE_MAP = "CURRENT_TYPE_MAP";
    private static final String TAG_CURRENT_ROUTE = "CURRENT_ROUTE";
    private static final String TAG_CURRENT_PAGE = "CURRENT_PAGE";
    /**
     * Style key. setTypeMap maps two known keys to normal and hybrid map types and any other key
     * to terrain.
     */
    private String typeMap = "getronic.c63040b5";
    private TextView vpBefore;
    private TextView vpAfter;

    // Application's variables
    private int idRoute;
    /**
     * Null until setPath first runs with a map ready. It is replaced, not added to, on later
     * calls.
     */
    private Polyline pathLine;
    private Route lRoute;
    private GoogleMap gMap;
    private ApplicationController application;
    private Tracker mTracker;
    private Button toggleMap;
    private MapView mMapView;
    private ViewPagerRouteAdapter pagerAdapter;
    private ViewPager mPager;
    /**
     * Zoom applied in onMapReady. Only a restore or the start of a user gesture changes it; the
     * zoom buttons do not.
     */
    private float zoomValue;
    /**
     * mStart and mStop are always created together in setRouteToView and nulled together in
     * onDestroyView.
     */
    private Marker mStart;
    private Marker mStop;
    private int currentPage;

    /**
     * Animates the camera to a box holding both markers and every polyline point, with 100 pixels
     * of padding. It does nothing when there are neither markers nor a path.
     */
    private void fitMap() {

        if (gMap == null) {
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Boolean valid = false;
        CameraUpdate cu;

        if ((mStart != null) && (mStop != null)) {
            LatLng latLngStart = mStart.getPosition();
            LatLng latLngStop = mStop.getPosition();
            builder.include(latLngStart);
            builder.include(latLngStop);
            valid = true;
        }

        if (pathLine != null) {
            List<LatLng> listLatLng = pathLine.getPoints();
            for (LatLng l : listLatLng) {
                builder.include(l);
            }
            valid = true;
        }

        // The flag keeps build() from running on an empty builder, which throws
        // IllegalStateException.
        if (valid) {
            LatLngBounds bounds = builder.build();
            cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
            gMap.animateCamera(cu);
        }
    }

    /**
     * Adds the detail points to the polyline in list order, so the line follows the recorded
     * sequence. The previous polyline is removed first, so only one path is ever shown. Without a
     * map, the options are built and then dropped.
     */
    private void setPath() {
        ArrayList<RouteDetail> alRouteDetails = lRoute.getDetails();
        PolylineOptions optPolyline;
        optPolyline = new PolylineOptions();
        optPolyline.color(Color.BLUE);

        for (RouteDetail rd : alRouteDetails) {
            optPolyline
                    .add(new LatLng(rd.getLatitude(), rd.getLongitude()));
        }

        if (gMap != null) {
            if (pathLine != null) {
                pathLine.remove();
            }
            pathLine = gMap.addPolyline(optPolyline);
        }

    }

    /**
     * The key is stored even when the map is not ready, so onMapReady can apply it later. Each
     * style sets the same button label that the click handler sets when switching into that style.
     */
    private void setTypeMap(String styleMap) {
        typeMap = styleMap;

        int idMap;

        switch (typeMap) {
            case "getronic.c63040b5":
                idMap = GoogleMap.MAP_TYPE_NORMAL;
                toggleMap.setText(getResources().getString(R.string.str_ic_sat));
                break;
            case "getronic.map-52xfhiff":
                idMap = GoogleMap.MAP_TYPE_HYBRID;
                toggleMap.setText(getResources().getString(R.string.str_ic_outdoor));
                break;
            default:
                idMap = GoogleMap.MAP_TYPE_TERRAIN;
                toggleMap.setText(getResources().getString(R.string.str_ic_street));
                break;
        }

        if (gMap != null) {
            gMap.setMapType(idMap);
        }
    }

    /**
     * A zoomLevel of 0 means one step from the current zoom: zoomOut true steps out, false steps in.
     * A step that would reach 0 or 20 keeps the current zoom, e.g. 19.5 stepping in gives 20.5 and
     * stays at 19.5. Any other zoomLevel is applied as given, without limits.
     */
    private void setZoom(boolean zoomOut, float zoomLevel) {

        if (gMap == null) {
            return;
        }

        float tmpZoomLevel = zoomLevel;

        // A restored zoom of 0, stored by onSaveInstanceState when no map existed, takes this
        // branch: onMapReady then steps in by one instead of zooming to 0.
        if (zoomLevel == 0) {
            tmpZoomLevel = gMap.getCameraPosition().zoom;
            if (zoomOut) {
                tmpZoomLevel = tmpZoomLevel - 1;
                if (tmpZoomLevel <= ZOOM_LEVEL_MIN) {
                    tmpZoomLevel = gMap.getCameraPosition().zoom;
                }
            } else {
                tmpZoomLevel = tmpZoomLevel + 1;
                if (tmpZoomLevel >= ZOOM_LEVEL_MAX) {
                    tmpZoomLevel = gMap.getCameraPosition().zoom;
                }
            }
        }

        gMap.animateCamera(CameraUpdateFactory.zoomTo(tmpZoomLevel));
    }

    /**
     * Hides the "before" arrow on the first page and the "after" arrow on the last one. With one
     * page, both are hidden. With zero pages, getCount() - 1 is -1, so position 0 still shows
     * "after".
     */
    private void updateVPIndicators(int pos) {
        currentPage = pos;

        if (currentPage == 0) {
            vpBefore.setVisibility(View.INVISIBLE);
        } else {
            vpBefore.setVisibility(View.VISIBLE);
        }

        if (pos == (pagerAdapter.getCount() - 1)) {
            vpAfter.setVisibility(View.INVISIBLE);
        } else {
            vpAfter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application must be set here because onCreate uses it right after to get the
        // tracker.
        application = ApplicationController.getInstance();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            // The user gestured on the map.
            if (zoomValue != gMap.getCameraPosition().zoom) {
                zoomValue = gMap.getCameraPosition().zoom;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View v;

        v = inflater.inflate(R.layout.fragment_route_gmap, container, false);

        Bundle args = this.getArguments();

        // The fragment must be created with arguments holding "Id". Without arguments,
        // getArguments() returns null and this line fails.
        idRoute = args.getInt("Id");
        zoomValue = 18;

        if (savedInstanceState != null) {
            // The key is present only if a route was loaded at save time. Otherwise the route
            // comes from the arguments, the zoom stays 18, the style keeps its initial key, and
            // the preferences are skipped.
            if (savedInstanceState.containsKey(TAG_CURRENT_ROUTE)) {
                idRoute = savedInstanceState.getInt(TAG_CURRENT_ROUTE);
                typeMap = savedInstanceState.getString(TAG_CURRENT_TYPE_MAP);
                zoomValue = savedInstanceState.getFloat(TAG_CURRENT_MAP_ZOOM);
                currentPage = savedInstanceState.getInt(TAG_CURRENT_PAGE);
            }
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());

            // The flag is cleared because the preference was just read. onResume would otherwise
            // apply it a second time.
            typeMap = sharedPref.getString("prefs_type_map", "getronic.c63040b5");
            application.setMapPreferencesChanged(false);
            currentPage = 0;

            Bundle bSavedInstance = application.getBundle("RouteGoogleMapFragment");

            // A bundle that onPause stored earlier overrides the preference, so the preference
            // only decides the style before any bundle has been stored.
            if (!bSavedInstance.isEmpty()) {
                typeMap = bSavedInstance.getString(RouteGoogleMapFragment.TAG_CURRENT_TYPE_MAP);
                zoomValue = bSavedInstance.getFloat(RouteGoogleMapFragment.TAG_CURRENT_MAP_ZOOM);
            }
        }

        FragmentManager fm = getFragmentManager();
        // The adapter gets only the id here. setRouteToView later hands it the loaded route.
        pagerAdapter = new ViewPagerRouteAdapter(fm, idRoute);

        mPager = (ViewPager) v.findViewById(R.id.pager);
        mPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();
        mPager.setOnPageChangeListener(new InternalViewPagerListener());

        Button centerMap = (Button) v.findViewById(R.id.center_loc);
        toggleMap = (Button) v.findViewById(R.id.switch_map);
        Button zoomIn = (Button) v.findViewById(R.id.zoom_in);
        Button zoomOut = (Button) v.findViewById(R.id.zoom_out);
        vpBefore = (TextView) v.findViewById(R.id.vp_before);
        vpAfter = (TextView) v.findViewById(R.id.vp_after);

        vpAfter.setTypeface(application.fontIconSL);
        vpBefore.setTypeface(application.fontIconSL);

        updateVPIndicators(currentPage);


        // A MapView of an earlier view of this fragment is destroyed before the new one replaces it.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        mMapView = (MapView) v.findViewById(R.id.gmap);
        // A MapView needs its lifecycle calls forwarded by hand. It is created and resumed here at
        // once, and later calls follow the fragment's callbacks.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // A failure here is only logged, and the code goes on to request the map.
            MapsInitializer.initialize(this.getActivity().getApplicationContext());
        } catch (Exception e) {
            GtLog.printStackToLog(DEBUG_TAG, "Init GMap", e);
        }

        // onMapReady runs once the map exists. Only then is the route drawn.
        mMapView.getMapAsync(this);

        View.OnClickListener clickHandle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.zoom_in:
                        setZoom(false, 0);
                        break;
                    case R.id.zoom_out:
                        setZoom(true, 0);
                        break;
                    case R.id.center_loc:
                        fitMap();
                        break;
                    case R.id.switch_map:
                        // Cycles through the keys: the normal key goes to the hybrid key, the
                        // hybrid key goes to a third key, which setTypeMap shows as terrain, and
                        // every other key goes back to normal.
                        switch (typeMap) {
                            case "getronic.map-52xfhiff":
                                typeMap = "getronic.o542djhg";
                                toggleMap.setText(getResources().getString(R.string.str_ic_street));
                                break;
                            case "getronic.c63040b5":
                                typeMap = "getronic.map-52xfhiff";
                                toggleMap.setText(getResources().getString(R.string.str_ic_outdoor));
                                break;
                            default:
                                typeMap = "getronic.c63040b5";
                                toggleMap.setText(getResources().getString(R.string.str_ic_sat));
                                break;
                        }
                        setTypeMap(typeMap);
                        break;
                }
            }
        };


        centerMap.setTypeface(application.fontIconSL);
        toggleMap.setTypeface(application.fontIconSL);
        zoomIn.setTypeface(application.fontIconSL);
        zoomOut.setTypeface(application.fontIconSL);

        centerMap.setOnClickListener(clickHandle);
        zoomIn.setOnClickListener(clickHandle);
        zoomOut.setOnClickListener(clickHandle);
        toggleMap.setOnClickListener(clickHandle);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This relies on onCreateView having set mMapView.
        mMapView.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (gMap != null) {
            // Removes every marker and polyline added to this map, so a new view's map gets new
            // markers.
            gMap.clear();
        }
        // The markers were removed by clear(). Nulling them makes setRouteToView add new markers
        // instead of moving markers that are no longer on the map.
        mStart = null;
        mStop = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        gMap.getUiSettings().setMapToolbarEnabled(false);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        gMap.setOnCameraMoveStartedListener(this);
        // The order is style, then zoom, then route. setRouteToView ends with fitMap, whose camera
        // animation comes after the zoom animation.
        setTypeMap(typeMap);
        setZoom(false, zoomValue);
        setRouteToView(idRoute);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();

        // Save bundle data to application for restore
        Bundle b = new Bundle();

        // Kept in the application so that a new fragment without saved state resumes with the same
        // style and zoom; its route comes from its arguments. The zoom stored is the last one taken
        // from a gesture or a restore, not the camera's current zoom.
        b.putInt(TAG_CURRENT_ROUTE, idRoute);
        b.putString(TAG_CURRENT_TYPE_MAP, typeMap);
        b.putFloat(TAG_CURRENT_MAP_ZOOM, zoomValue);
        b.putInt(TAG_CURRENT_PAGE, this.currentPage);

        this.application.saveBundle("RouteGoogleMapFragment", b);

    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.setScreenName("RouteGoogleMapFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mMapView.onResume();

        // If Preferences Changed, write modification
        if (application.isMapPreferencesChanged()) {
            // The flag is cleared before the style is applied, so one preference change is applied
            // once. It replaces whatever style the user switched to.
            application.setMapPreferencesChanged(false);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());
            String mapType = sharedPref.getString("prefs_type_map", "getronic.c63040b5");
            setTypeMap(mapType);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // Nothing is saved while no route is loaded. A restore then takes the route from the
        // arguments, as traced in onCreateView.
        if (lRoute != null) {
            float zoomLevel;
            if (gMap != null) {
                // Here the camera's actual zoom is saved, unlike onPause, which saves zoomValue.
                zoomLevel = gMap.getCameraPosition().zoom;
            } else {
                // The 0 makes onMapReady step in by one from the current zoom instead of zooming
                // out to 0.
                zoomLevel = 0;
            }

            outState.putInt(TAG_CURRENT_ROUTE, lRoute.getHeaderId());
            outState.putString(TAG_CURRENT_TYPE_MAP, typeMap);
            outState.putFloat(TAG_CURRENT_MAP_ZOOM, zoomLevel);
            outState.putInt(TAG_CURRENT_PAGE, currentPage);
            // The same bundle is also kept in the application, so a new fragment without saved
            // state resumes with this style and zoom.
            this.application.saveBundle("RouteGoogleMapFragment", outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    /**
     * Without a map, only lRoute is loaded; onMapReady calls this method again. An unknown id
     * leaves the map and pager unchanged.
     */
    public void setRouteToView(int idRoute) {

        lRoute = application.getRoute(idRoute);

        if (lRoute == null)
            return;

        LatLng latLngStart = new LatLng(lRoute.getStartLat(), lRoute.getStartLong());
        LatLng latLngStop = new LatLng(lRoute.getStopLat(), lRoute.getStopLong());

        if (gMap == null) {
            return;
        }

        // An existing pair of markers is moved rather than duplicated when the route changes.
        if (mStart == null) {
            mStart = gMap.addMarker(new MarkerOptions().position(latLngStart).title("Start").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            mStop = gMap.addMarker(new MarkerOptions().position(latLngStop).title("Stop").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        } else {
            mStart.setPosition(latLngStart);
            mStop.setPosition(latLngStop);
        }

        setPath();

        fitMap();

        pagerAdapter.setRouteId(idRoute);
        // The pager is refreshed only after the map has been drawn, because without a map the
        // method returns before reaching this line.
        pagerAdapter.refreshFragments(lRoute, null);
        pagerAdapter.notifyDataSetChanged();
    }

    private class InternalViewPagerListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            updateVPIndicators(position);
        }

    }

}
