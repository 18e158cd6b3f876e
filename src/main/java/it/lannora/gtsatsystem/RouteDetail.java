/*
 * Wraps one route point from JSON and reads its altitude, speed, coordinates and fix time on
 * demand, with no conversion beyond parsing.
 */
package it.lannora.gtsatsystem;

import java.util.Date;

import org.json.JSONObject;

class RouteDetail {
    public static final String DEBUG_TAG = "RouteDetail";
    private final JSONObject lData;
    // Json Node Names
    private final static String TAG_ALTITUDE = "altitude";
    private final static String TAG_FIX_AT = "fixAt";
    private final static String TAG_ID = "id";
    private final static String TAG_LATITUDE = "latitude";
    private final static String TAG_LONGITUDE = "longitude";
    private final static String TAG_SPEED = "speed";

    public RouteDetail( JSONObject data) {
        this.lData = data;
    }

    public Integer getAltitude(){
        return Utility.getIntFromData(TAG_ALTITUDE,lData);
    }


    public double getLatitude() {
        return Utility.getDoubleFromData(TAG_LATITUDE,lData);
    }

    public double getLongitude() {
        return Utility.getDoubleFromData(TAG_LONGITUDE,lData);
    }

    public Integer getSpeed(){
        return Utility.getIntFromData(TAG_SPEED,lData);
    }

    public String getTime() {
        // The fixAt text is parsed as a date and then reduced to a time of day, which Route
        // collects into its per-point time list.
        Date lDate = Utility.parseDate(Utility.getStringFromData(TAG_FIX_AT, lData));
        return Utility.getTimeFromDate(lDate);
    }

}
