/*
 * Read-only view over the JSON response to a command request. It exposes the device id, command,
 * parameters and call flag, and reads each one from the JSON on demand.
 */
package it.lannora.gtsatsystem;

import org.json.JSONObject;

/**
 * La risposta ad una richiesta di Command
 */

class RequestResponse {
    public static final String DEBUG_TAG = "RequestResponse";
    private final static String TAG_ID = "id";
    private final static String TAG_CREATED_AT = "createdAt";
    private final static String TAG_CALL = "call";
    private final static String TAG_COMMAND = "command";
    private final static String TAG_DEVICE_ID = "deviceId";
    private final static String TAG_EXECUTED_AT = "executedAt";
    private final static String TAG_EXPIRE = "expireIn";
    private final static String TAG_MANAGED_AT = "managedAt";
    private final static String TAG_ORIGIN = "origin";
    private final static String TAG_PARAMETERS = "parameters";
    private final static String TAG_EXECUTIVE = "executiveCode";
    private final static String TAG_STATUS = "status";

    private final JSONObject lData;

    public RequestResponse(JSONObject data){
        lData = data;
    }

    public String getCodper(){
        // The device id is read as an integer and printed in decimal, so a value of 1234 returns
        // "1234".
        int codper = Utility.getIntFromData(TAG_DEVICE_ID, lData);
        return String.format("%d",codper);
    }

    public String getCommand(){
        return Utility.getStringFromData(TAG_COMMAND, lData);
    }

    public String getParameters(){
        return Utility.getStringFromData(TAG_PARAMETERS, lData);
    }

    public boolean isCalling(){
        return Utility.getBooleanFromData(TAG_CALL, lData);
    }

    public boolean isOptions(){
        // Returns true exactly when Command gives an empty description for this command and
        // parameter pair.
        String command = getCommand();
        String lParameter = getParameters();
        String commandExt = new Command(command,lParameter).getCommandDescription();
        return commandExt.isEmpty();
    }

    @Override
    public String toString(){
        // Example output: "(1234) LOCATE - <parameters> Call: true".
        return String.format("(%s) %s - %s Call: %b",getCodper(),
                                                     getCommand(),
                                                     getParameters(),
                                                     isCalling());
    }

}
