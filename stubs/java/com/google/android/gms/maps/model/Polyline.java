/*
 * Stand-in for Google Maps' Polyline (play-services-maps): the points of a line on the stand-in
 * map, in the order they were added.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final List<Polyline> shownOn;

    /** Made by GoogleMap.addPolyline; shownOn is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
        this.shownOn = shownOn;
    }

    /** A copy of the points, in order. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    /** Takes the line off the map. */
    public void remove() {
        shownOn.remove(this);
    }
}
