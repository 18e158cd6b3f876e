/*
 * Shows a route's altitude samples as a smooth, filled line chart with one point per sample,
 * labelled along the x-axis by the route's detail times. The route is shared state: updateData
 * stores it, and getChartData reads it to build the chart data. onCreateView sets up the chart and
 * calls updateData(null) so that a route stored earlier gets drawn. onCreate fetches the analytics
 * tracker, and onResume uses it to report a screen view.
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

public class RouteFragmentAltitudeChart extends Fragment {
    public static final String DEBUG_TAG = "RouteFragmentAltitudeChart";

    /**
     * Null until onCreateView runs; updateData checks for null here so it does not draw before the
     * view exists.
     */
    private LineChart chart;
    /**
     * Holds the last non-null route given to updateData; a null argument never clears it.
     */
    private Route lRoute;

    private Tracker mTracker;

    @NonNull
    private LineData getChartData() {
        // Precondition: lRoute is non-null, which updateData checks before calling this method.
        ArrayList<String> xVals = lRoute.getDetailsTime();
        ArrayList<Integer> allAltitudes = lRoute.getAllAltitude();

        ArrayList<Entry> yVals = new ArrayList<>();

        for (int i = 0; i < allAltitudes.size(); i++) {
            // The altitude value comes first and its position second, so altitudes [120, 135]
            // become 120 at x index 0 and 135 at x index 1, each under the time label at the same
            // position in xVals.
            yVals.add(new Entry(allAltitudes.get(i), i));
        }

        LineDataSet set1;

        set1 = new LineDataSet(yVals, "");

        set1.setDrawCubic(true);
        // Cubic smoothing at intensity 0.2 rounds the line between samples instead of joining them
        // with straight segments.
        set1.setCubicIntensity(0.2f);

        set1.setDrawFilled(true);
        set1.setDrawCircles(false);
        set1.setLineWidth(2f);

        set1.setCircleSize(5f);
        set1.setHighLightColor(Color.rgb(244, 117, 117));

        set1.setColor(Color.rgb(204, 0, 51)); // line
        set1.setFillColor(Color.rgb(204, 0, 51)); // fill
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

        // onResume uses this tracker, so it depends on onCreate having run first, which the
        // fragment lifecycle provides.
        mTracker = application.getDefaultTracker();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_route_fragment_chart,
                container, false);

        TextView chartLabel = (TextView) rootView.findViewById(R.id.chart_label);
        chartLabel.setBackgroundResource(R.color.chart_altitudes);
        chartLabel.setText(getResources().getString(R.string.dashboard_label_altitude));

        chart = (LineChart) rootView.findViewById(R.id.chart);
        chart.setDrawGridBackground(true);

        // The chart ignores touch, so it works as a static display with no scrolling, zooming or
        // tapping.
        chart.setTouchEnabled(false);

        chart.getLegend().setEnabled(false);
        chart.setDescription("");

        // A null argument keeps the stored route and only redraws, which shows a route set before
        // this view was created.
        updateData(null);

        return rootView;
    }

    @Override
    public void onResume() {
        // A screen-view hit named after DEBUG_TAG is sent each time the fragment resumes, not only
        // on first display.
        super.onResume();

        // Set screen name.
        mTracker.setScreenName(DEBUG_TAG);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // Update all UI elements
    public void updateData(Route route) {
        // Passing null turns this method into a plain redraw of the stored route.
        if (route != null) {
            lRoute = route;
        }

        // The route is kept even when the fragment is not added or has no view yet, so it is
        // drawn later from onCreateView.
        if (isAdded() && chart != null) {
            if (lRoute != null) {
                LineData data = getChartData();
                chart.setData(data);
                // invalidate makes the chart redraw with the new data right away.
                chart.invalidate();
            }
        }
    }
}
