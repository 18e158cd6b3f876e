/*
 * Read-only view of one contract service record held as JSON: its name, its category (1 personal,
 * 2 company) and its expiry shown as a localized date.
 */
package it.lannora.gtsatsystem;

import org.json.JSONObject;

class ContractService {

    public static final String DEBUG_TAG = "ContractService";
    private static final String TAG_ACTIVATED_AT = "activatedAt";
    private static final int TAG_COMPANY_SERVICE = 2;
    private static final String TAG_CATEGORY = "category";
    private static final int TAG_PERSONAL_SERVICE = 1;
    private static final String TAG_EXPIRE_AT = "expireAt";
    private static final String TAG_CONTRACT_ID = "contractId";
    private static final String TAG_ID = "id";
    private static final String TAG_TYPE = "type";
    private static final String TAG_NAME = "name";
    private final JSONObject lData;

    public ContractService(JSONObject data) {
        lData = data;
    }

    public String getExpireAt() {
        // The stored text is parsed and only its date part is formatted with the application
        // context; text that Utility.isValid rejects gives an empty string.
        String expireAt = Utility.getStringFromData(TAG_EXPIRE_AT, lData);
        return Utility.isValid(expireAt) ? Utility.getOnlyDateFormatted(Utility.parseDate(expireAt), ApplicationController.getInstance().getBaseContext()) : "";
    }

    public String getName() {
        return Utility.getStringFromData(TAG_NAME, lData);
    }

    public boolean isCompanyService() {
        return Utility.getIntFromData(TAG_CATEGORY, lData) == TAG_COMPANY_SERVICE;
    }

    public boolean isPersonalService() {
        return Utility.getIntFromData(TAG_CATEGORY, lData) == TAG_PERSONAL_SERVICE;
    }
}
