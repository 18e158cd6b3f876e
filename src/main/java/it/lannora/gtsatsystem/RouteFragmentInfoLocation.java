/*
 * Shows a route's start and stop dates and addresses, and replaces the addresses when
 * reverse-geocoded ones become available. The fragment registers as an observer of the
 * application's shared observable when its view is created and unregisters in onDestroy. When an
 * update of type "LocationAddress" arrives, update() looks up the route's start and stop
 * coordinates in the application's address cache. updateData stores the route and fills the four
 * text views once they exist. The application is fetched in onAttach and used in onCreate, so that
 * order is required.
 */
package it.lannora.gtsatsystem;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Observable;
import java.util.Observer;

public class RouteFragmentInfoLocation extends Fragment implements Observer {
    private static final String DEBUG_TAG = "RouteFragmentInfoLocation";
    /**
     * Set in onAttach, so it is available in onCreate and in the later lifecycle methods that use
     * it.
     */
    private ApplicationController application;

    /**
     * These four views are null until onCreateView; updateData uses startDate as the check for all
     * of them.
     */
    private TextView startDate;
    private TextView stopDate;
    private TextView startAddress;
    private TextView stopAddress;

    private Route lRoute;

    private Tracker mTracker;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        application = ApplicationController.getInstance();

        GtLog.printMethodName(DEBUG_TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on onAttach having already set application.
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_route_fragment_info,
                container, false);

        GtLog.printMethodName(DEBUG_TAG);

        startDate = (TextView) rootView.findViewById(R.id.start_date);
        stopDate = (TextView) rootView.findViewById(R.id.stop_date);
        startAddress = (TextView) rootView.findViewById(R.id.start_location);
        stopAddress = (TextView) rootView.findViewById(R.id.stop_location);

        // A null argument redraws from any route stored before this view existed.
        updateData(null);

        // This runs every time the view is created, but java.util.Observable.addObserver ignores
        // an observer that is already registered, so the fragment is never added twice.
        application.getObserver().addObserver(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the shared observable from calling back into this fragment after it
        // is destroyed.
        application.getObserver().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set screen name.
        mTracker.setScreenName(DEBUG_TAG);


        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other payload type is ignored.
        if (data instanceof UpdateData) {
            UpdateData updateData = (UpdateData) data;

            // The notification does not say which address was resolved, so both the start and stop
            // keys are checked again; an address that is not yet cached leaves its current text as
            // it is.
            if (updateData.getType().equals("LocationAddress")) {
                // Without a route there are no coordinates to look up, so nothing changes.
                if (lRoute != null) {
                    // The cache lookup uses a key derived from the route's start latitude and
                    // longitude.
                    String startLocationKey = ReverseGeocoder.getLocationKey(lRoute.getStartLat(),
                            lRoute.getStartLong());
                    if (application.isAddressInCache(startLocationKey)) {
                        startAddress.setText(application.getAddressFromCache(
                                startLocationKey, ReverseGeocoder.STYLE_LONG)
                        );
                    }

                    String stopLocationKey = ReverseGeocoder.getLocationKey(lRoute.getStopLat(),
                            lRoute.getStopLong());
                    if (application.isAddressInCache(stopLocationKey)) {
                        stopAddress.setText(application.getAddressFromCache(
                                stopLocationKey, ReverseGeocoder.STYLE_LONG)
                        );
                    }
                }
            }
        }
    }

    // Update all UI elements
    public void updateData(Route route) {
        GtLog.printMethodName(DEBUG_TAG);

        if (route != null) {
            lRoute = route;
        }

        // Checking startDate is enough, because onCreateView assigns all four views together.
        if (isAdded() && startDate != null) {
            if (lRoute != null) {
                startDate.setText(lRoute.getDateOfStart());
                stopDate.setText(lRoute.getDateOfStop());

                // These addresses come from the route itself and can be overwritten later by
                // update() once a cached address is available.
                startAddress.setText(lRoute.getStartAddress());
                stopAddress.setText(lRoute.getStopAddress());
            } else {
                // Reached when the view exists but no route has been given yet.
                GtLog.d(DEBUG_TAG, "lRoute Null");
            }
        }
    }
}
