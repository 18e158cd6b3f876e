/*
 * Reads the fields of a route header from a JSON object. Each getter looks up its key through
 * Utility on every call, so nothing is parsed in advance or cached.
 */
package it.lannora.gtsatsystem;

import java.util.Date;

import org.json.JSONObject;

public class RouteHeader {

    public static final String DEBUG_TAG = "RouteHeader";
    // JSON node keys
    private static final String TAG_ID = "id";
    private static final String TAG_STARTED = "startedAt";
    private static final String TAG_STOPPED = "stoppedAt";
    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_DURATION = "duration";
    private static final String TAG_LAT_START = "latitudeStart";
    private static final String TAG_LAT_STOP = "latitudeStop";
    private static final String TAG_LONG_START = "longitudeStart";
    private static final String TAG_LONG_STOP = "longitudeStop";
    /**
     * The object is stored as given, so later changes to it show in every getter.
     */
    private final JSONObject lData;

    public RouteHeader(JSONObject lData) {
        this.lData = lData;
    }

    /**
     * The startedAt string is turned into a Date by Utility.parseDate.
     */
    public Date getDateStart() {
        return Utility.parseDate(Utility.getStringFromData(TAG_STARTED, lData));
    }

    public Date getDateStop() {
        return Utility.parseDate(Utility.getStringFromData(TAG_STOPPED, lData));
    }

    public int getDistance() {
        return Utility.getIntFromData(TAG_DISTANCE, lData);
    }

    public int getDuration() {
        return Utility.getIntFromData(TAG_DURATION, lData);
    }

    public int getId() {
        return Utility.getIntFromData(TAG_ID, lData);
    }

    public double getLatitudeStart() {
        return Utility.getDoubleFromData(TAG_LAT_START, lData);
    }

    public double getLatitudeStop() {
        return Utility.getDoubleFromData(TAG_LAT_STOP, lData);
    }

    public double getLongitudeStart() {
        return Utility.getDoubleFromData(TAG_LONG_START, lData);
    }

    public double getLongitudeStop() {
        return Utility.getDoubleFromData(TAG_LONG_STOP, lData);
    }

    @Override
    public String toString() {

        // Builds a three-line summary of the id and the start and stop dates, with the dates in
        // human-readable form from Utility.getHumanDate.
        return String.format("Id: %d\nStart at: %s\nStop at: %s", getId(), Utility.getHumanDate(getDateStart()), Utility.getHumanDate(getDateStop()));
    }
}
