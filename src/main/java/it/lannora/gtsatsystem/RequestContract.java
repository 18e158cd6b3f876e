/*
 * Wraps one request record received as JSON and answers questions about it by reading fields on
 * each call, without caching anything. The is-methods sort the status integer into groups:
 * running, completed, expired and error. getMessageType, getStatusDescription and toString all
 * build on those groups. Command text goes through Command to get a readable description, and date
 * fields go through Utility.parseDate.
 */
package it.lannora.gtsatsystem;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestContract {
    private static final String DEBUG_TAG = "RequestContract";
    private final static String TAG_ID = "id";
    private final static String TAG_CREATED_AT = "createdAt";
    private final static String TAG_CALL = "call";
    private final static String TAG_COMMAND = "command";
    private final static String TAG_DEVICE_ID = "deviceId";
    private final static String TAG_EXECUTED_AT = "executedAt";
    private final static String TAG_EXPIRE_IN = "expireIn";
    private final static String TAG_MANAGED_AT = "managedAt";
    private final static String TAG_ORIGIN = "origin";
    private final static String TAG_PARAMETERS = "parameters";
    private final static String TAG_STATUS = "status";
    /**
     * Commands for which isShowable returns true. The match is exact and case-sensitive, so
     * "locate" is not showable.
     */
    private  List<String> lCommandShowable = Arrays.asList( "LOCATE", "TRACKING", "ALARM", "CAR_FINDER",
            "SERVICE","ENGINE_IMMOBILIZER" );

    /**
     * Status codes as read from the status field. NULL, DELETED, DUPLICATED and NOT_ALLOWED belong
     * to none of the groups tested below, so they give "None" from getMessageType and an empty
     * status description.
     */
    public static final int STATUS_NULL = -1;
    public static final int STATUS_NEW = 0;
    public static final int STATUS_DELETED = 6;
    public static final int STATUS_IN_RING = 1;
    public static final int STATUS_IN_MANAGEMENT = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_COMPLETED_WITH_SMS = 10;
    public static final int STATUS_DUPLICATED = 7;
    public static final int STATUS_EXPIRED = 8;
    public static final int STATUS_EXPIRED_WITH_SMS = 9;
    public static final int STATUS_ERROR = 4;
    public static final int STATUS_NOT_ALLOWED = 5;


    /**
     * Source JSON for every getter. It stays null if the String constructor fails to parse its
     * input.
     */
    private JSONObject lData = null;


    public RequestContract(JSONObject data){
        lData = data;
    }

    /**
     * A malformed string is logged rather than thrown, which leaves the object without data.
     */
    public RequestContract(String data){
        try {
            lData = new JSONObject(data);
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG,"Costructor param String",e);
        }
    }

    /**
     * Il codper del token
     * @return
     */
    public String getCodPer() {
        return Utility.getStringFromData(TAG_DEVICE_ID,lData);
    }

    /**
     * Ritorna la descrizione del comando
     * @return
     */
    public String getCommandDescription(){
        String command =  Utility.getStringFromData(TAG_COMMAND,lData);
        String  parameter = Utility.getStringFromData(TAG_PARAMETERS,lData);
        // Command needs both the command and its parameters to build the description.
        Command lCommand = new Command(command,parameter);
        return lCommand.getCommandDescription();
    }

    public Integer getId() {
        return Utility.getIntFromData(TAG_ID,lData);
    }

    public Date getInsertDate(){
       return Utility.parseDate( Utility.getStringFromData(TAG_CREATED_AT,lData));
    }

    /**
     * Ritorna il tipo del messaggio in base allo stato
     * @return
     */
    public String getMessageType(){
        // The groups are disjoint, so at most one branch matches. For example, status 9 (expired
        // with SMS) gives "Warning", and status 5 gives "None".
        if (isCompleted())
            return "Success";
        else if( isRunning())
            return "Info";
        else if( isInError())
            return "Error";
        else if( isExpired())
            return "Warning";
        else
            return "None";
    }

    public String getStatusDescription(){
        // Starts empty so that statuses outside the four groups return "", which the list adapter
        // can upper-case without a null check.
        String status ="";
        // The strings come from the application resources, so the text follows the device
        // language.
        Resources res = ApplicationController.getInstance().getResources();
        if(isRunning()){
            status = res.getString(R.string.request_status_run);
        }else if( isCompleted()){
            status = res.getString(R.string.request_status_ok);
        }else if( isExpired()){
            status = res.getString(R.string.request_status_t);
        }else if( isInError()) {
            status = res.getString(R.string.request_status_error);
        }
        GtLog.d(DEBUG_TAG,"Status desc: "+status+ " !");
        return status;
    }

    /**
     * Ritorna la data dell'ultimo processamento avvenuto altega con managedAt
     * @return
     */
    public Date getUpdatedDate() {
        return Utility.parseDate( Utility.getStringFromData(TAG_MANAGED_AT,lData));
    }

    /**
     * Verifica se è completata o meno
     * @return
     */
    public boolean isCompleted(){
        // Plain completion and completion with SMS both count as completed; isExpired treats its
        // two expiry codes the same way.
        int status = Utility.getIntFromData(TAG_STATUS,lData);
        if( status == STATUS_COMPLETED || status == STATUS_COMPLETED_WITH_SMS){
            return true;
        }else {
            return false;
        }
    }
    /**
     * vero se è scaduto
     * @return
     */
    public boolean isExpired(){
        int status = Utility.getIntFromData(TAG_STATUS,lData);
        if( status == STATUS_EXPIRED || status == STATUS_EXPIRED_WITH_SMS){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Verifica se lo stato è errore
     * @return
     */
    public boolean isInError(){
        int status = Utility.getIntFromData(TAG_STATUS ,lData);
        return ( status == STATUS_ERROR);
    }

    /**
     * Verifica se è in lavorazione o meno
     * @return
     */
    public boolean isRunning(){
        int status = Utility.getIntFromData(TAG_STATUS,lData);
        // New, ringing and in-management requests all count as running. This is the test the list
        // adapter uses to colour a row.
        if( status == STATUS_NEW || status == STATUS_IN_RING
                || status == STATUS_IN_MANAGEMENT){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Vero se il comando è tra quelli visualizzabili
     * @return
     */
    public boolean isShowable(){
        String lCommand = Utility.getStringFromData(TAG_COMMAND,lData);
        // Reads the command field on each call and checks it against the fixed list.
        return lCommandShowable.contains(lCommand);
    }
    @Override
    public String toString(){
        String result;
        Date dateUpdated = getUpdatedDate();
        // When getUpdatedDate returns null, the date part is left empty instead of being printed
        // as null.
        String lDateUpdated = (dateUpdated == null) ?  "" : dateUpdated.toString();
        // Example output: "Id: 12 - Command: <description> - Status: <status text> at <date>". The
        // id is read straight from the data rather than through getId.
        result = String.format("Id: %d - Command: %s - Status: %s at %s" , Utility.getIntFromData(TAG_ID,lData),
                                                                     getCommandDescription(),
                                                                     getStatusDescription(),
                                                                     lDateUpdated);
        return result;
    }


}
