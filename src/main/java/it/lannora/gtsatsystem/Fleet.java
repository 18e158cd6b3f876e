/*
 * Wraps one fleet's JSON and parses its "contracts" array into Contract objects when the fleet is
 * built. Contracts are stored by codPer, with extra maps from alias and from integer id to codPer,
 * so all three lookups end in the same Contract. exportData writes the current contracts back into
 * the fleet JSON. getFilteredFleet uses a JSON round trip to build a new Fleet holding only the
 * contracts whose alias matches a keyword.
 */
package it.lannora.gtsatsystem;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fleet {

    private static final String DEBUG_TAG = "Fleet";
    private static final String TAG_ID = "id";
    private static final String TAG_NAME = "name";
    private static final String TAG_COLOR = "color";
    private static final String TAG_CONTRACTS = "contracts";
    private final JSONObject lFleetJSON;
    /**
     * Primary store keyed by codPer. A later contract with the same codPer replaces the earlier
     * one.
     */
    private HashMap<String, Contract> lContracts;
    /**
     * Maps alias to codPer. With duplicate aliases, the last contract parsed keeps the alias.
     */
    private HashMap<String, String> lCnAliasToCodPer;
    /**
     * Maps integer contract id to codPer, with the same last-one-wins rule for duplicate ids.
     */
    private HashMap<Integer, String> lCnIdToCodPer;
    /**
     * Passed to every Contract constructor. It stays 0 when the one-argument constructor is used.
     */
    private int contractsNumber = 0;

    public Fleet(JSONObject pFleetJSON) {
        lFleetJSON = pFleetJSON;
        lContracts = new HashMap<>();
        lCnAliasToCodPer = new HashMap<>();
        lCnIdToCodPer = new HashMap<>();
        extractData();
    }

    public Fleet(JSONObject pFleetJSON, int pContractsNumber) {
        lFleetJSON = pFleetJSON;
        lContracts = new HashMap<>();
        lCnAliasToCodPer = new HashMap<>();
        lCnIdToCodPer = new HashMap<>();
        contractsNumber = pContractsNumber;
        extractData();
    }

    private void extractData() {

        try {
            // Getting contracts node
            JSONArray lContractsJSON = lFleetJSON.getJSONArray(TAG_CONTRACTS);
            // iterate all contracts
            for (int i = 0; i < lContractsJSON.length(); i++) {
                // A JSONException on any element ends the loop. Contracts parsed before it stay in
                // the maps and the rest are skipped.
                JSONObject lTempContractJSON = lContractsJSON.getJSONObject(i);
                Contract lTempContract = new Contract(lTempContractJSON, contractsNumber);
                String lCodPer = lTempContract.getCodPer();
                lContracts.put(lCodPer, lTempContract);
                lCnAliasToCodPer.put(lTempContract.getAlias(), lTempContract.getCodPer());
                lCnIdToCodPer.put(lTempContract.getContractIdToInteger(), lTempContract.getCodPer());
            }

        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "extractData", e);
        }
    }

    public boolean containsContract(String pCodPer) {
        return lContracts.containsKey(pCodPer);
    }

    public boolean containsContractByAlias(String pAlias) {
        return lCnAliasToCodPer.containsKey(pAlias);
    }

    public boolean containsContractById(Integer pId) {
        return lCnIdToCodPer.containsKey(pId);
    }

    public JSONObject exportData() {
        try {
            JSONArray lContracts = new JSONArray();
            // Order comes from HashMap iteration, not from the original array, so the exported
            // array may be reordered.
            for (Map.Entry<String, Contract> lContractItem : this.lContracts.entrySet()) {
                lContracts.put(lContractItem.getValue().exportData());
            }
            // Overwrites "contracts" in the stored object itself. The returned JSON is the fleet's
            // own object, not a copy.
            lFleetJSON.put(TAG_CONTRACTS, lContracts);
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "exportData", e);
        }
        return lFleetJSON;
    }

    /**
     * Check if any contract alias contains filter keywords
     *
     * @param pFilterKeywords
     * @return boolean
     */
    public boolean filterContract(String pFilterKeywords) {
        boolean lContains = false;
        for (String lCnAlias : lCnAliasToCodPer.keySet()) {
            // Case-insensitive substring match. For example, "van" matches the alias "Van 12". An
            // empty keyword matches any alias, so it returns true for any fleet with at least one
            // contract.
            if (lCnAlias.toLowerCase().contains(pFilterKeywords.toLowerCase())) {
                lContains = true;
                break;
            }
        }
        return lContains;
    }

    public String getColor() {
        return Utility.getStringFromData(TAG_COLOR, lFleetJSON);
    }

    public Contract getContract(String lCodPer) {
        return lContracts.get(lCodPer);
    }

    public Contract getContractByAlias(String pAlias) {
        Contract lContract = null;
        if (containsContractByAlias(pAlias)) {
            String lCodPer = lCnAliasToCodPer.get(pAlias);
            lContract = lContracts.get(lCodPer);
        }
        return lContract;
    }

    public Contract getContractById(Integer pId) {
        // An unknown id gives a null codPer. HashMap accepts a null key, so the result is simply
        // null.
        String lCodPer = lCnIdToCodPer.get(pId);
        return lContracts.get(lCodPer);
    }

    public Collection<? extends Pair<String, String>> getContractsList() {
        List<Pair<String, String>> lList = new ArrayList<Pair<String, String>>();
        for (String lCodPerContract : lContracts.keySet()) {
            // Every pair carries the fixed tag "CONTRACTS" with a codPer as its second value.
            lList.add(new Pair<String, String>("CONTRACTS", lCodPerContract));
        }
        return lList;
    }

    public Fleet getFilteredFleet(String pFilterKeywords) {
        try {
            // clone the fleet data
            JSONObject lClone = new JSONObject(lFleetJSON.toString());
            // create a new contracts array
            JSONArray lFilteredContracts = new JSONArray();
            // iterate all contracts (with alias list)
            for (Map.Entry<String, String> lContracts : lCnAliasToCodPer.entrySet()) {
                // filter fleet item's alias
                if (lContracts.getKey().toLowerCase().contains(pFilterKeywords.toLowerCase())) {
                    // retrieve contract from codper
                    Contract lContract = this.lContracts.get(lContracts.getValue());
                    // add contract
                    lFilteredContracts.put(lContract.exportData());
                }
            }
            // set as contracts fleet item
            lClone.put(TAG_CONTRACTS, lFilteredContracts);
            // return new fleet
            return new Fleet(lClone);
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "getFilteredFleet", e);
        }
        // If the JSON work fails, the unfiltered fleet itself is returned.
        return this;
    }

    public Integer getFleetId() {
        return Utility.getIntFromData(TAG_ID, lFleetJSON);
    }

    public String getFleetName() {
        return Utility.getStringFromData(TAG_NAME, lFleetJSON);
    }

    public int getNumberContracts() {
        return lContracts.size();
    }

    public void updateContract(Contract pContract) {
        // Only the codPer map changes. The alias and id maps still point to the same codPer key,
        // so their lookups return the new object.
        lContracts.remove(pContract.getCodPer());
        lContracts.put(pContract.getCodPer(), pContract);
    }

    public Contract getContract(int pIndex) {
        // The index follows the HashMap key order at the time of the call, not the JSON order. An
        // index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
        String[] codPerArray = lContracts.keySet().toArray(new String[lContracts.keySet().size()]);
        return lContracts.get(codPerArray[pIndex]);
    }

}
