package it.lannora.gtsatsystem;

import org.json.JSONObject;

/**
 * Read-only view over the driver tag ("transponder") of the live data.
 */
public class Transponder {
    private static final String TAG_NAME = "name";
    private static final String TAG_SERIAL_NUMBER = "serialNumber";
    private static final String TAG_SIGNAL_LEVEL = "signalLevel";
    private static final String TAG_BATTERY_LEVEL = "batteryLevel";
    private final JSONObject lTransponderJSON;

    public Transponder(JSONObject pTransponderJSON) {
        lTransponderJSON = pTransponderJSON;
    }

    public String getName() {
        return Utility.getStringFromData(TAG_NAME, lTransponderJSON);
    }

    public String getSerialNumber() {
        return Utility.getStringFromData(TAG_SERIAL_NUMBER, lTransponderJSON);
    }

    /**
     * Percent, e.g. "80 %".
     */
    public String getSignalLevel() {
        return Utility.getIntFromData(TAG_SIGNAL_LEVEL, lTransponderJSON) + " %";
    }

    /**
     * Percent, e.g. "95 %".
     */
    public String getBatteryLevel() {
        return Utility.getIntFromData(TAG_BATTERY_LEVEL, lTransponderJSON) + " %";
    }

    /**
     * True when a serial number is set, so false for an empty object.
     */
    public boolean isValidData() {
        return Utility.isValid(getSerialNumber());
    }
}
