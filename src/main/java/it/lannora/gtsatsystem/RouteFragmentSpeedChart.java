/*
 * Draws a route's speed samples as a smooth, filled orange line chart, with one point per sample
 * and x-axis labels taken from the route's detail times. updateData keeps the latest non-null
 * route and rebuilds the chart data from it through getChartData, but only once the chart view
 * exists. onCreateView configures a static chart without touch or legend, then calls
 * updateData(null) to draw any route stored earlier. The tracker is fetched in onCreate and sends
 * a screen view from onResume.
 */
package it.lannora.gtsatsystem;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class RouteFragmentSpeedChart extends Fragment {
    public static final String DEBUG_TAG = "RouteFragmentSpeedChart";

    /**
     * Null until onCreateView assigns it; updateData skips drawing until then.
     */
    private LineChart chart;
    /**
     * Holds the latest route given to updateData; a null argument keeps the previous one.
     */
    private Route lRoute;

    private Tracker mTracker;

    @NonNull
    private LineData getChartData() {
        // Called only from updateData after lRoute has been checked for null.
        ArrayList<String> xVals = lRoute.getDetailsTime();
        ArrayList<Integer> allSpeeds = lRoute.getAllSpeed();

        ArrayList<Entry> yVals = new ArrayList<>();

        for(int i=0; i < allSpeeds.size(); i++) {
            // The speed is the value and i is the x index, so speeds [0, 42] become 0 at index 0
            // and 42 at index 1, matching the time labels at the same positions.
            yVals.add(new Entry(allSpeeds.get(i), i));
        }

        LineDataSet set1;

        set1 = new LineDataSet(yVals, "");

        set1.setDrawCubic(true);
        set1.setCubicIntensity(0.2f);

        set1.setDrawFilled(true);
        set1.setDrawCircles(false);
        set1.setLineWidth(2f);

        set1.setCircleSize(5f);
        set1.setHighLightColor(Color.rgb(244, 117, 117));

        set1.setColor(Color.rgb(247, 172, 51)); // line
        set1.setFillColor(Color.rgb(247, 172, 51)); // fill
        set1.setDrawHorizontalHighlightIndicator(false);

        // create a data object with the datasets
        LineData data = new LineData(xVals, set1);
        data.setValueTextSize(9f);
        data.setDrawValues(false);

        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationController application = ApplicationController.getInstance();

        // onResume depends on this tracker being set, which holds because onCreate always runs
        // before onResume.
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_route_fragment_chart,
                container, false);

        TextView chartLabel = (TextView) rootView.findViewById(R.id.chart_label);
        chartLabel.setBackgroundResource(R.color.chart_speed);
        chartLabel.setText(getResources().getString(R.string.dashboard_label_speed));

        chart = (LineChart) rootView.findViewById(R.id.chart);
        chart.setDrawGridBackground(true);

        // Touch is disabled, so the chart is for display only.
        chart.setTouchEnabled(false);

        chart.getLegend().setEnabled(false);
        chart.setDescription("");

        // Redraws a route that was stored before the view was created.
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
        // A null route only triggers a redraw from the stored route.
        if (route != null) {
            lRoute = route;
        }

        if (isAdded() && chart != null) {
            if (lRoute != null) {
                LineData data = getChartData();
                chart.setData(data);
                // Forces the chart to redraw with the newly set data.
                chart.invalidate();
            }
        }
    }
}
