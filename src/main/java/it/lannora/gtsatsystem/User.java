package it.lannora.gtsatsystem;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View over the user JSON object (GET user, or "user_data" of the saved file). exportData returns
 * the same object, with the credits set by updateCredits.
 */
public class User {
    private static final String DEBUG_TAG = "User";
    private static final String TAG_ID = "id";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_FIRST_NAME = "firstName";
    private static final String TAG_LAST_NAME = "lastName";
    private static final String TAG_CREDITS = "credits";
    private static final String TAG_LAST_RECHARGE_AT = "lastRechargeAt";
    private final JSONObject lUserJSON;
    /**
     * Not in the JSON: counted from the fleets.
     */
    private int contractsCount = 0;

    public User(JSONObject pUserJSON) {
        lUserJSON = pUserJSON;
    }

    public JSONObject exportData() {
        return lUserJSON;
    }

    /**
     * The id as text, e.g. "42".
     */
    public String getCodUte() {
        return Utility.getStringFromData(TAG_ID, lUserJSON);
    }

    /**
     * "firstName lastName", or the username when both are empty.
     */
    public String getDisplayName() {
        String lName = (Utility.getStringFromData(TAG_FIRST_NAME, lUserJSON) + " "
                + Utility.getStringFromData(TAG_LAST_NAME, lUserJSON)).trim();
        return lName.isEmpty() ? Utility.getStringFromData(TAG_USERNAME, lUserJSON) : lName;
    }

    /**
     * Display text, "" when the credits are missing.
     */
    public String getCredits() {
        return Utility.getStringFromData(TAG_CREDITS, lUserJSON);
    }

    public int getCreditsVal() {
        return Utility.getIntFromData(TAG_CREDITS, lUserJSON);
    }

    /**
     * null when missing or invalid.
     */
    public Date getLastRechargeAt() {
        return Utility.parseDate(Utility.getStringFromData(TAG_LAST_RECHARGE_AT, lUserJSON));
    }

    public void updateCredits(int pCredits) {
        try {
            lUserJSON.put(TAG_CREDITS, pCredits);
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "updateCredits", e);
        }
    }

    public int getContractsCount() {
        return contractsCount;
    }

    public void setContractsCount(int pContractsCount) {
        contractsCount = pContractsCount;
    }

    /**
     * False for null.
     */
    public boolean isSameUser(String pCodUte) {
        return getCodUte().equals(pCodUte);
    }
}
