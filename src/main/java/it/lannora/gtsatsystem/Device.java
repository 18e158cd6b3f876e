/*
 * Wraps one device's JSON object and reads its id and model name on demand. Nothing is parsed in
 * advance: each call goes back to the stored JSON. getFamilyModel reduces the model name to one of
 * five family names by exact lookup in fixed name arrays, so several hardware variants can be
 * treated as one.
 */
package it.lannora.gtsatsystem;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    private static final String DEBUG_TAG = "Device";
    private static final String TAG_ID = "id";
    private static final String TAG_MODEL = "model";
    public static final String GT990 = "GT990";
    public static final String GT990_T = "GT990T";
    public static final String GT995_T = "GT995T";
    public static final String GT998_T = "GT998T";
    public static final String GT999 = "GT999";
    /**
     * Family lists are matched by exact, case-sensitive equality. If a name appeared in two lists,
     * the family checked first in getFamilyModel would win.
     */
    private static final String[] FAMILY_GT990 = {"GT990", "GT991", "GT992", "GT997", "GT992E", "GT992M", "GT990S", "GT992NL"};
    private static final String[] FAMILY_GT990T = {"GT990A", "GT990T", "GT992TE", "GT992T"};
    private static final String[] FAMILY_GT998T = {"GT998T", "GT997T"};
    private static final String[] FAMILY_GT999 = {"GT999.16", "GT999.8", "GT999.5", "GT999.4",
            "GT999.40", "GT999.42", "GT999.82", "RA999.16", "RA999.8", "RA999.5",
            "RA999.4", "RA999.42", "RA999.40", "Z999.20", "Z999.16", "Z999.8", "Z999.5", "Z999.4",
            "Z999.42", "Z999.40"};
    private static final String[] FAMILY_GT995T = {"GT995T", "GT995TNR", "GT995TR", "GT995TRP"};
    private static final String TAG_ENABFUN = "enabfun";
    private static final String TAG_ENABFUN_2 = "enabfun2";
    private static final String TAG_ENABFUN_3 = "enabfun3";
    private static final String TAG_ENABFUN_4 = "enabfun4";
    private final JSONObject lDeviceJSON;

    public Device(JSONObject pDeviceJSON) {
        lDeviceJSON = pDeviceJSON;
    }

    /**
     * Builds a new Model wrapper on every call. If "model" is missing or is not an object, the
     * JSONException is logged and null is returned.
     */
    private Model getModel() {
        try {
            JSONObject lModelJSON = lDeviceJSON.getJSONObject(TAG_MODEL);
            return new Model(lModelJSON);
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "getModel", e);
        }
        return null;
    }

    public String getDeviceID() {
        return Utility.getStringFromData(TAG_ID, lDeviceJSON);
    }

    /**
     * Return family model
     *
     * @return String
     */
    public String getFamilyModel() {
        // For example, "GT992T" is not in FAMILY_GT990 but is in FAMILY_GT990T, so the result is
        // "GT990T". A name in no list, such as "XYZ", is returned unchanged, and a device with no
        // model yields "".
        String lModelName = getModelName();
        if (Arrays.asList(FAMILY_GT990).contains(lModelName)) {
            return GT990;
        } else if (Arrays.asList(FAMILY_GT990T).contains(lModelName)) {
            return GT990_T;
        } else if (Arrays.asList(FAMILY_GT998T).contains(lModelName)) {
            return GT998_T;
        } else if (Arrays.asList(FAMILY_GT995T).contains(lModelName)) {
            return GT995_T;
        } else if (Arrays.asList(FAMILY_GT999).contains(lModelName)) {
            return GT999;
        }
        return lModelName;
    }

    public String getModelName() {
        Model lModel = getModel();
        // A missing or unreadable model gives an empty name rather than null, so callers can use
        // the result without a null check.
        return (lModel != null) ? lModel.getName() : "";
    }

    /**
     * An inner, non-static class, so each Model belongs to a Device instance. It only wraps the
     * "model" sub-object.
     */
    public class Model {
        public static final String DEBUG_TAG = "Model";
        private static final String TAG_ID = "id";
        private static final String TAG_NAME = "name";
        private final JSONObject lModelJSON;

        public Model(JSONObject pModelJSON) {
            lModelJSON = pModelJSON;
        }

        public String getName() {
            // Reads the literal "name" key through Utility.getStringFromData.
            return Utility.getStringFromData("name", lModelJSON);
        }
    }

}
