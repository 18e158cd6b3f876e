/*
 * Shows a route's total distance, duration, average speed and top speed as text. updateData stores
 * the latest non-null route and writes its values into the four text views once onCreateView has
 * created them. onCreateView calls updateData(null) so that a route set earlier is displayed. The
 * analytics tracker is fetched in onCreate and reports a screen view on each resume.
 */
package it.lannora.gtsatsystem;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class RouteFragmentTotalSummary extends Fragment {
    public static final String DEBUG_TAG = "RouteFragmentTotalSummary";

    /**
     * These views are null until onCreateView; totDistance stands as the check for all four.
     */
    private TextView totDistance;
    private TextView totTime;
    private TextView avgSpeed;
    private TextView highSpeed;

    private Route lRoute;

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationController application = ApplicationController.getInstance();

        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_route_fragment_summary,
                container, false);

        totDistance = (TextView) rootView.findViewById(R.id.distance_value);
        totTime = (TextView) rootView.findViewById(R.id.time_value);
        avgSpeed = (TextView) rootView.findViewById(R.id.average_speed_value);
        highSpeed = (TextView) rootView.findViewById(R.id.max_speed_value);

        // Draws any route stored before this view existed.
        updateData(null);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set screen name.
        mTracker.setScreenName(DEBUG_TAG);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // Update all UI elements
    public void updateData(Route route) {
        // A null argument keeps the previously stored route, so this call acts as a refresh.
        if (route != null) {
            lRoute = route;
        }

        // All four views are assigned together, so checking one of them is enough.
        if (isAdded() && totDistance != null) {
            if (lRoute != null) {
                // Each getter's result is passed straight to setText with no formatting here.
                totDistance.setText(lRoute.getDistance());
                totTime.setText(lRoute.getTimeDuration());
                avgSpeed.setText(lRoute.getAverageSpeed());
                highSpeed.setText(lRoute.getHighestSpeed());
            }
        }
    }
}
