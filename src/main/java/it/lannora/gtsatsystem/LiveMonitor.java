/*
 * Gives read access to one device's live status JSON object; each getter reads a single key
 * through the Utility helpers. The movement checks compare the "status" code with the three status
 * constants. getBatteryPercent turns a millivolt reading into a clamped percentage. getTransponder
 * and hasTransponderData wrap the "transponder" object in a Transponder. No state is kept beyond
 * the wrapped object.
 */
package it.lannora.gtsatsystem;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveMonitor {
    public final static String DEBUG_TAG = "LiveMonitor";
    
    /**
     * Codes of the "status" key that isStopped, isInMotion and isOff compare against.
     */
    private final static int STATUS_STOPPED    = 1;
    private final static int STATUS_IN_MOTION  = 2;
    private final static int STATUS_POWER_OFF  = 3;
    
    private final static String TAG_ALARM_STATUS     = "alarmStatus";
    private final static String TAG_ALTITUDE         = "altitude";
    private final static String TAG_ANOMALIES_STATUS = "anomaliesStatus";
    private final static String TAG_BATTERY         = "battery";
    @SuppressWarnings("unused")
    private final static String TAG_CALL_REASON         = "callReason";
    private final static String TAG_CSQ              = "csq";
    private final static String TAG_DEVICE_ID        = "deviceId";
    private final static String TAG_DIRECTION        = "direction";
    @SuppressWarnings("unused")
    private final static String TAG_DISCONNECT_REASON   = "disconnectReason";
    @SuppressWarnings("unused")
    private final static String TAG_ID               = "id";
    private final static String TAG_INPUT_STATUS     = "inputStatus";
    private final static String TAG_IN_MOVEMENT      = "status";
    private final static String TAG_LAST_CONNECTION_AT = "lastConnectionAt";
    private final static String TAG_LAST_FIX_AT        = "lastFixAt";
    private final static String TAG_LATITUDE          = "latitude";
    private final static String TAG_LONGITUDE         = "longitude";
    private final static String TAG_ONLINE           = "online";
    private final static String TAG_OUTPUT_STATUS    = "outputStatus";
    private final static String TAG_SPEED            = "speed";
    private final static String TAG_SYSTEM_STATUS    = "systemStatus";
    private final static String TAG_TRANSPONDER      = "transponder";
    
    /**
     * Held by reference; exportData returns this same instance, so changes made through it affect
     * later getters.
     */
    private final JSONObject lLiveJSON;
    
    public LiveMonitor(JSONObject jsonDat) {
        lLiveJSON = jsonDat;
        // Only this constructor logs the whole object, and only when "inputStatus" is missing.
        if (!lLiveJSON.has("inputStatus")) {
            GtLog.d(DEBUG_TAG, lLiveJSON.toString());
        }
    }
    
    public LiveMonitor(String JsonStringDat) throws JSONException {
        // Unlike the other constructor, invalid text throws JSONException to the caller.
        lLiveJSON = new JSONObject(JsonStringDat);
    }
    
    public JSONObject exportData() {
        return lLiveJSON;
    }
    
    public int getAlarmStatus() {
        return Utility.getIntFromData(TAG_ALARM_STATUS, lLiveJSON);
    }

    public int getAltitude() {
        return Utility.getIntFromData(TAG_ALTITUDE, lLiveJSON);
    }
    
    public int getAnomaliesStatus () {
        return Utility.getIntFromData(TAG_ANOMALIES_STATUS, lLiveJSON);
    }
    
    public int getBatteryPercent() {
        // Offsets by 3350 mV and clamps to 0..770 before scaling, e.g. 3735 gives 385 and 50%,
        // below 3350 gives 0% and above 4120 gives 100%; the integer division rounds down.
        int batLev = Utility.getIntFromData(TAG_BATTERY, lLiveJSON) - 3350;
        if (batLev < 0)
            batLev = 0;
        if (batLev > 770)
            batLev = 770;
        
        return (batLev * 100 / 770); // battery in mV: 3.35V min and 4.12V max mapped to a percentage
    }
    
    public int getCsq() {
        return Utility.getIntFromData(TAG_CSQ, lLiveJSON);
    }
    
    public String getDeviceId() {
        int deviceId = Utility.getIntFromData(TAG_DEVICE_ID, lLiveJSON);
        // Concatenation turns the id into its decimal text.
        return "" + deviceId;
    }
    
    public int getDirection() {
        return Utility.getIntFromData(TAG_DIRECTION, lLiveJSON);
    }
    
    public int getInputStatus() {
        return Utility.getIntFromData(TAG_INPUT_STATUS, lLiveJSON);
    }

    public Date getLastConnetionAt() {
        String sLastConnectedAt = Utility.getStringFromData(TAG_LAST_CONNECTION_AT, lLiveJSON);
        return Utility.parseDate(sLastConnectedAt);
    }
    
    public Date getLastFixAt() {
        String sLastFixAt = Utility.getStringFromData(TAG_LAST_FIX_AT, lLiveJSON);
        return Utility.parseDate(sLastFixAt);
    }
    
    
    public double getLatitude() {
        return Utility.getDoubleFromData(TAG_LATITUDE, lLiveJSON);
    }
    
    public double getLongitude() {
        return Utility.getDoubleFromData(TAG_LONGITUDE, lLiveJSON);
    }
    
    public int getMovementStatus() {
        return Utility.getIntFromData(TAG_IN_MOVEMENT, lLiveJSON);
    }
    
    public int getOutputStatus() {
        return Utility.getIntFromData(TAG_OUTPUT_STATUS, lLiveJSON);
    }
    
    public int getSpeed() {
        return Utility.getIntFromData(TAG_SPEED, lLiveJSON);
    }
    
    public int getSystemStatus() {
        return Utility.getIntFromData(TAG_SYSTEM_STATUS, lLiveJSON);
    }

    public Transponder getTransponder() {
        // The Transponder is built whether or not the key exists; hasTransponderData checks for
        // the key first and then asks Transponder whether the data is valid.
        JSONObject jsonTransponder = Utility.getJsonObjFromData(TAG_TRANSPONDER, lLiveJSON);
        return new Transponder (jsonTransponder);
    }
    
    public boolean hasTransponderData() {
        if (!Utility.hasKey(TAG_TRANSPONDER, lLiveJSON))
            return false;

        JSONObject jsonTransponder = Utility.getJsonObjFromData(TAG_TRANSPONDER, lLiveJSON);
        Transponder transponder = new Transponder (jsonTransponder);
        return transponder.isValidData();
    }
    
    public boolean isConnected() {
        int status = Utility.getIntFromData(TAG_ONLINE, lLiveJSON);
        // Only the value 1 counts as online.
        return status == 1;
    }
    
    public boolean isInMotion() {
        // The three movement checks are exclusive, and a status code other than 1, 2 or 3 makes
        // all three false.
        return (getMovementStatus() == STATUS_IN_MOTION);
    }

    public boolean isOff() {
        return (getMovementStatus() == STATUS_POWER_OFF);
    }

    public boolean isStopped() {
        return (getMovementStatus() == STATUS_STOPPED);
    }

}
