/*
 * Wraps a response object holding a "flotte" array of fleets, each with a "contratti" array of
 * contracts, each with a "richieste" array of requests, plus a "utente" object. Lookups chain from
 * alias to contract with searchContracts, from contract to requests with getRequests, and a
 * request's "stato" is judged finished by endRequest. JSON errors are logged and turn into null,
 * false or empty results instead of being thrown. The constructors must set locDat before
 * initJsonHandler, which reads both top-level members from it.
 */
package it.lannora.gtsatsystem;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHandler {
    public final static String DEBUG_TAG = "JsonHandler";
    
    private JSONArray locjsFleet;
    private JSONObject usrjs;
    private String fromWho;
    private JSONObject locDat;
    private Context ctxtRes;
    
    public JsonHandler(String who, String JSONStringData, Context ctxt) {
        try {
            locDat = new JSONObject(JSONStringData);
            initJsonHandler(who, ctxt);
        } catch (JSONException e) {
            logError(e);
        }
    }
    
    public JsonHandler(String who, JSONObject JsonDat, Context ctxt) {
        locDat = JsonDat;
        initJsonHandler(who, ctxt);
    }
    
    /**
     * Parses the status as an integer and treats 3 or more as finished, e.g. "2" is still running,
     * "4" is finished, and text that fails to parse stays 0 and counts as running.
     */
    private boolean endRequest (String jsStatus) {
        int status = 0;
        boolean res = false;
        
        try {
            status = Integer.parseInt(jsStatus);
        } catch (NumberFormatException e) {
            GtLog.printStackToLog(DEBUG_TAG, "Exception", e);
        }
        if (status >= 3)
            res = true;
        
        return res;
    }
    
    /**
     * Both members are read in one try block, so a missing "flotte" also leaves usrjs unset.
     */
    private void initJsonHandler(String who, Context ctxt) {
        ctxtRes = ctxt;
        fromWho = DEBUG_TAG + " [" + who + "]";
        try {
            locjsFleet = locDat.getJSONArray("flotte");
            usrjs = locDat.getJSONObject("utente");
        } catch (JSONException e) {
            logError(e);
        }
    }
    
    private void logError (JSONException e) {
        GtLog.printStackToLog(DEBUG_TAG, "Exception", e);
    }
    
    public String getCredit() {
        // optString yields an empty string when "credito" is absent.
        return usrjs.optString("credito");
    }
    
    public JSONObject getJSONData() {
        return locDat;
    }

    /**
     * Returns the first request, in array order, that is not yet finished, or null when the alias
     * is unknown, the contract has no requests, or none is pending.
     */
    public JSONObject getLastRunRequest (final String alias) {
        JSONArray websRequests;
        JSONObject req;
        
        websRequests = getRequests(searchContracts(alias));
        if (websRequests != null) {
            try {
                for (int i = 0; i < websRequests.length(); i++) {
                    req = websRequests.getJSONObject(i);
                    // getString throws when a request lacks "stato"; the exception is caught
                    // outside the loop, so the scan stops and null is returned.
                    if (!endRequest(req.getString("stato")))
                        return req;
                }
            } catch (JSONException e) {
                logError(e);
            }
        }
        return null;
    }
    
    public JSONArray getRequests(JSONObject contracts) {
        JSONArray websRequests = null;
        
        // No contract (an alias that searchContracts did not find) has no requests.
        if (contracts == null) {
            return null;
        }
        try {
            websRequests = contracts.getJSONArray("richieste");
        } catch (JSONException e) {
            logError(e);
        }
        return websRequests;
    }

    /**
     * Scans fleets, then each fleet's contracts, and returns the first contract whose alias
     * matches; a fleet without "contratti" is logged and skipped and the scan goes on with the
     * next fleet.
     */
    public JSONObject searchContracts(final String alias) {
        JSONArray  jsonContracts;
        JSONObject contracts;
        for (int j=0; j < locjsFleet.length(); j++) {
            try {
                jsonContracts = locjsFleet.getJSONObject(j).getJSONArray("contratti");

                for (int i = 0; i < jsonContracts.length(); i++) {
                    contracts = jsonContracts.getJSONObject(i);
                    if (contracts.optString("alias").equals(alias))
                        return contracts;
                }
            } catch (JSONException e) {
                logError(e);
            }
        }
        return null;
    }
    
    /**
     * True only if a request with the given "codric" exists and is also finished; a contract
     * without "richieste" gives false.
     */
    public boolean searchRequest (JSONObject contracts, final String TheRequest) {
        JSONArray  websRequests = null;
        
        try {
            websRequests = contracts.getJSONArray("richieste");

            for (int i=0; i < websRequests.length(); i++) {
                JSONObject aContract = websRequests.getJSONObject(i);

                if (aContract.optString("codric").equals(TheRequest)
                    && endRequest(aContract.optString("stato")))
                    return true;
            }
            
        } catch (JSONException e) {
            logError(e);
        }
        return false;
    }
    
    /**
     * Maps "comando" and "parametri" to a localized label: LOCATE and CAR_FINDER ignore parametri,
     * while ALARM, ENGINE_IMMOBILIZER and SERVICE use "1" for the on label and "2" for the off
     * label. Any other combination returns an empty string.
     */
    public String setCommandViewString(JSONObject reqContract) {
        
        String commandStr = reqContract.optString("comando");
        String paramsStr  = reqContract.optString("parametri");
        
        if (commandStr.equals("LOCATE")) {
            return ctxtRes.getString(R.string.LOCATE);
        }
        if (commandStr.equals("CAR_FINDER")) {
            return ctxtRes.getString(R.string.CAR_FINDER_ON);
        }
        if (commandStr.equals("ALARM")) {
            if (paramsStr.equals("1")) { 
                return ctxtRes.getString(R.string.ALARM_ON);
            }
            if (paramsStr.equals("2")) {
                return ctxtRes.getString(R.string.ALARM_OFF);
            }
        }
        if (commandStr.equals("ENGINE_IMMOBILIZER")) {
            if (paramsStr.equals("1")) { 
                return ctxtRes.getString(R.string.ENGINE_IMMOBILIZER_ON);
            }
            if (paramsStr.equals("2")) {
                return ctxtRes.getString(R.string.ENGINE_IMMOBILIZER_OFF);
            }
        }
        if (commandStr.equals("SERVICE")) {
            if (paramsStr.equals("1")) { 
                return ctxtRes.getString(R.string.SERVICE_ON);
            }
            if (paramsStr.equals("2")) {
                return ctxtRes.getString(R.string.SERVICE_OFF);
            }
        }
        return "";
    }
}
