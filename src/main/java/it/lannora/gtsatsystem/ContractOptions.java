/*
 * Wraps one contract option's JSON record (type, status and hex-encoded parameters) and turns it
 * into display text, a NumberPicker of allowed values, and the Command that changes the option.
 * getRawValues builds the ordered list of allowed raw values for the option type and device model.
 * The picker works on indexes into that list, and getCommand maps a chosen index back to a value
 * and an action code. Status and parameters are read from the shared JSON object on every call;
 * setStatusRunning and updateData write into that same object, so exportData returns the current
 * state. Only six option types have command names, descriptions, icons and value lists.
 */
package it.lannora.gtsatsystem;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractOptions {

    public static final int OPT_PARKING_PROTECTION = 1;
    public static final int OPT_ROUTES = 2;
    public static final int OPT_ACCIDENTS = 3;
    public static final int OPT_REARMING = 4;
    public static final int OPT_SPEED = 5;
    public static final int OPT_RADAR = 6;
    public static final int OPT_ADRESSES = 7;
    public static final int OPT_MONITOR = 8;
    public static final int OPT_ARMINGS_PROGRAMMING = 9;
    public static final int OPT_TILT = 10;
    public static final int OPT_SOS = 11;
    public static final int OPT_ANTI_THEFT = 12;
    public static final int OPT_PARKING_PROTECTION_SERVICE = 13;
    public static final int OPT_BOX_PROTECTION = 14;
    public static final int OPT_SUPPLEMENTARY_PROTECTION = 15;
    public static final int OPT_ARMING = 16;
    public static final int OPT_ARMINGS_PROGRAMMING_CO = 17;
    public static final int OPT_AUX_CO = 18;
    public static final int OPT_TARGETS = 19;
    public static final int OPT_ALERTS = 20;
    public static final int OPT_SMS_ST = 21;
    public static final int OPT_GAIN_SPEAKER = 22;
    public static final int OPT_SECURE_DISARMING = 23;
    public static final int OPT_VOICE_CALL = 24;
    public static final int OPT_HEALTH_HELP = 25;
    public static final int OPT_ANT_JAMMING = 26;
    /**
     * Status codes stored under "status"; codes 4 to 6 mark a change in progress (see isRunning).
     */
    private static final int STATUS_ENABLED = 1;
    private static final int STATUS_DISABLED = 2;
    private static final int STATUS_SUSPENDED = 3;
    private static final int STATUS_CHANGING_ON = 4;
    private static final int STATUS_CHANGING_OFF = 5;
    private static final int STATUS_CHANGING_VALUE = 6;
    public static final String TAG_CONTARCT_ID = "contractId";
    private static final String TAG_STATUS = "status";
    public static final String TAG_TYPE = "type";
    private static final String TAG_PARAMS = "parameters";

    /**
     * Steps for the monitor interval list: 1-minute steps up to 15, then 5-minute steps up to 30;
     * GT995T models use 5-minute steps throughout.
     */
    private static final int INT_BASE_MONITOR = 1;
    private static final int INT_SWITCH_BASE_MONITOR = 15;
    private static final int INT_BASE_MONITOR_GT995 = 5;
    private static final int INT_MAX_MONITOR = 30;

    /**
     * Command names sent for each option type; a type without an entry gets a null command name in
     * getCommand.
     */
    private static final Map<Integer, String> commandMap = new HashMap<>();
    static {
        commandMap.put(OPT_PARKING_PROTECTION, "PARKING_PROTECTION");
        commandMap.put(OPT_ROUTES, "ROUTES");
        commandMap.put(OPT_SPEED, "SPEED_LIMIT");
        commandMap.put(OPT_RADAR, "POI");
        commandMap.put(OPT_MONITOR, "TIME_MONITOR");
        commandMap.put(OPT_GAIN_SPEAKER, "GAIN_SPEAKER");
    }

    /**
     * How an option's parameter is shown and edited: OnOff has no parameter, Numeric is a number
     * with a unit, and List picks a labelled level.
     */
    private enum ParametersType {
        OnOff, Numeric, List
    }

    private static final String DEBUG_TAG = "ContractOptions";
    private final JSONObject lJsonData;
    private final Contract contract;

    @SuppressWarnings("all")
    public ContractOptions(JSONObject jsonData, Contract contract) {
        this.lJsonData = jsonData;
        this.contract = contract;
    }

    public static String getDescription(Integer type) {
        switch(type) {
            case OPT_PARKING_PROTECTION:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.options_desc_parking);
            case OPT_MONITOR:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.options_desc_monitor);
            case OPT_SPEED:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.options_desc_speed);
            case OPT_RADAR:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.options_desc_radar);
            case OPT_ROUTES:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.options_desc_routes);
            case OPT_GAIN_SPEAKER:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.options_desc_gain_speaker);
        }
        return "";
    }

    public static String getIcon(Integer type) {
        switch(type) {
            case OPT_PARKING_PROTECTION:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.str_ic_aw_parking);
            case OPT_ROUTES:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.str_ic_aw_routes);
            case OPT_SPEED:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.str_ic_aw_speed);
            case OPT_RADAR:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.str_ic_aw_radar);
            case OPT_MONITOR:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.str_ic_aw_time_monitor);
            case OPT_GAIN_SPEAKER:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.str_ic_aw_speaker);
        }
        return "";
    }

    /**
     * Radar and speaker gain are never switched off with action 2; choosing value 0 for them sends
     * action 4 with the value instead.
     */
    private boolean canBeDisabled() {
        int type = getType();
        return type != OPT_RADAR && type != OPT_GAIN_SPEAKER;
    }

    public JSONObject exportData() {
        return lJsonData;
    }

    /**
     * Parameters are stored as hex text, so "3E8" gives 1000; text that cannot be parsed is logged
     * and read as 0.
     */
    private int getParametersValue() {
        GtLog.i(DEBUG_TAG, String.format("Parameters: %s", getParameters()));
        int result = 0;
        try {
            result = Integer.parseInt(getParameters(), 16);
        } catch (NumberFormatException e) {
            GtLog.printStackToLog(DEBUG_TAG, "getParametersValue", e);
        }
        return result;
    }

    /**
     * Routes, and every type outside the six mapped ones, fall to OnOff.
     */
    public ParametersType getParametersType() {
        int type = getType();
        if (type == OPT_MONITOR || type == OPT_PARKING_PROTECTION || type == OPT_SPEED) {
            return ParametersType.Numeric;
        }
        else if (type == OPT_RADAR || type == OPT_GAIN_SPEAKER) {
            return ParametersType.List;
        }
        return ParametersType.OnOff;
    }

    private String getUnitsOfMeasurement() {
        int type = getType();
        switch(type) {
            case OPT_PARKING_PROTECTION:
                return "m";
            case OPT_MONITOR:
                return "min";
            case OPT_SPEED:
                return "Km/h";
        }
        return "";
    }

    public int getStatus() {
        return Utility.getIntFromData(TAG_STATUS, lJsonData);
    }

    public int getType() {
        return Utility.getIntFromData(TAG_TYPE, lJsonData);
    }

    public String getParameters() {
        return Utility.getStringFromData(TAG_PARAMS, lJsonData);
    }

    /**
     * Turns a picker index into a Command. Action 2 switches the option off, 1 turns on a disabled
     * or suspended option, and 4 applies the value to an option already on; Numeric and List types
     * append the value in hex. For example, speed index 10 is 120, which gives "4|78" when enabled
     * or "1|78" when disabled, while routes index 0 gives just "2".
     */
    @SuppressWarnings("all")
    public Command getCommand(int index) {
        // The index is resolved against a freshly built list, so it must come from the same value
        // list the picker was filled from.
        Integer value = getRawValues().get(index);
        String command = commandMap.get(getType());
        String action;
        if (value == 0) {
            if (canBeDisabled())
                action = "2";
            else
                action = "4";
        }
        else if (getStatus() == STATUS_DISABLED || getStatus() == STATUS_SUSPENDED){
            action = "1";
        }
        else
            action = "4";
        String params = "";
        if ((action == "1" || action == "4") &&
                (getParametersType() == ParametersType.Numeric || getParametersType() == ParametersType.List ))
        {
            String format = "%s|%X";
            params = String.format(format, action, value);
        }
        else
            params = action;
        return new Command(command, params);
    }

    /**
     * Builds the allowed raw values for the type; index 0 is 0 (off) for every type except speaker
     * gain. The list depends on the device family model and, for parking protection, on the
     * vehicle type, so it must match the list used to fill the picker.
     */
    @NonNull
    private ArrayList<Integer> getRawValues() {

        String model = contract.getDevice().getFamilyModel();
        ArrayList<Integer> rawValues = new ArrayList<>();
        switch (getType()) {
            // For example, a boat on a non-GT990 device gets 0, 100, 250, 500, 1000, 1500 and 2000
            // metres.
            case OPT_PARKING_PROTECTION:
                rawValues.add(0);
                if(contract.getVehicleType()==Contract.TYPE_BOAT)
                    rawValues.add(100);
                if(!model.equals("GT990")) {
                    rawValues.add(250);
                    rawValues.add(500);
                }
                rawValues.add(1000);
                rawValues.add(1500);
                rawValues.add(2000);
                break;
            case OPT_MONITOR:
                rawValues.add(0);
                // With step 1 the loop yields 1 to 15, then the step becomes 5 and gives 20, 25
                // and 30, so 19 entries with the leading 0. GT995T starts at 5 and gives 0, 5, 10
                // and so on up to 30.
                int step = model.equals("GT995T") ? INT_BASE_MONITOR_GT995 : INT_BASE_MONITOR;
                for (int i = step; i <= INT_MAX_MONITOR; i+=step) {
                    rawValues.add(i);
                    if(step == INT_BASE_MONITOR && i == INT_SWITCH_BASE_MONITOR) {
                        step = INT_BASE_MONITOR_GT995;
                    }
                }
                break;
            case OPT_SPEED:
                rawValues.add(0);
                // 0 followed by 30 to 190 km/h in steps of 10.
                for (int i = 30; i < 200; i+=10) {
                    rawValues.add(i);
                }
                break;
            case OPT_ROUTES:
                rawValues.add(0);
                rawValues.add(1);
                break;
            case OPT_RADAR:
                rawValues.add(0);
                rawValues.add(1);
                // The third radar level (voice) is offered only on GT998T and GT999.
                if (model.equals("GT998T") || model.equals("GT999")) {
                    rawValues.add(2);
                }
                break;
            case OPT_GAIN_SPEAKER:
                rawValues.add(1);
                rawValues.add(2);
                rawValues.add(3);
                break;
        }
        return rawValues;
    }

    @NonNull
    private String[] getAvailableValues(NumberPicker picker) {
        ArrayList<Integer> rawValues = getRawValues();
        if (picker != null && !rawValues.isEmpty()) {
            // the picker works on indexes of rawValues
            picker.setMinValue(0);
            picker.setMaxValue(rawValues.size() - 1);
            picker.setValue(rawValues.indexOf(getNotFormattedValue()));
        }
        String[] result = new String[rawValues.size()];
        for (int i = 0; i < rawValues.size(); i++) {
            result[i] = getTextForPiccker(rawValues.get(i));
        }
        return result;
    }

    /**
     * Label for a raw value. For OnOff and Numeric types, 0 is the disabled text, and any other
     * Numeric value gets its unit, so 500 becomes "500 m". Radar and speaker levels map to their
     * own strings, and unknown list values give "".
     */
    private String getTextForPiccker(Integer value) {
        if (getParametersType() == ParametersType.OnOff) {
            if (value == 0)
                return ApplicationController.getInstance().getResources().getString(R.string.option_disabled);
            else
                return ApplicationController.getInstance().getResources().getString(R.string.option_enabled);
        }
        else if (getParametersType() == ParametersType.Numeric) {
            if (value == 0)
                return ApplicationController.getInstance().getResources().getString(R.string.option_disabled);
            else
                return String.format("%s %s", value.toString(), getUnitsOfMeasurement());
        }
        else {
            switch (getType()) {
                case OPT_RADAR:
                    if (value == 0)
                        return ApplicationController.getInstance().getResources().getString(R.string.pdi_disabled);
                    else if (value == 1)
                        return ApplicationController.getInstance().getResources().getString(R.string.pdi_beep);
                    else if (value == 2)
                        return ApplicationController.getInstance().getResources().getString(R.string.pdi_voice);
                    break;
                case OPT_GAIN_SPEAKER:
                    if (value == 1)
                        return ApplicationController.getInstance().getResources().getString(R.string.speaker_level_low);
                    else if (value == 2)
                        return ApplicationController.getInstance().getResources().getString(R.string.speaker_level_mid);
                    else if (value == 3)
                        return ApplicationController.getInstance().getResources().getString(R.string.speaker_level_high);
                    else if (value == 0)
                        return ApplicationController.getInstance().getResources().getString(R.string.pdi_disabled);
                    break;
            }
        }
        return "";
    }

    /**
     * The displayed values are set after getAvailableValues has fixed the minimum and maximum, so
     * the array length equals the index range. Blocking descendant focus keeps the inner text
     * field from taking focus.
     */
    public NumberPicker getRangeSelection(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDisplayedValues(getAvailableValues(picker));
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    /**
     * Text for List types: empty parameters read as disabled; otherwise the hex value is parsed
     * and labelled, so radar "1" gives the beep text.
     */
    private String getListDescriptions() {
        String params = getParameters();
        if (params.equals(""))
            return ApplicationController.getInstance().getResources().getString(R.string.option_disabled);
        int type = getType();
        if (type == OPT_RADAR || type == OPT_GAIN_SPEAKER) {
            return getTextForPiccker(getParametersValue());
        }
        else
            return "";
    }

    /**
     * Current value as display text. Disabled and suspended options show the disabled text, and
     * enabled options are shown by parameter type, so speed parameters "78" give "120 Km/h". The
     * changing statuses and unknown codes give an empty string.
     */
    public String getValue() {
        switch (getStatus()) {
            case STATUS_DISABLED:
                case STATUS_SUSPENDED:
                return ApplicationController.getInstance().getBaseContext().getString(R.string.option_disabled);
            case STATUS_ENABLED:
                switch (getParametersType()) {
                    case OnOff:
                        return ApplicationController.getInstance().getBaseContext().getString(R.string.option_enabled);
                    case Numeric:
                        return String.format("%d %s", getParametersValue(), getUnitsOfMeasurement());
                    case List:
                        return this.getListDescriptions();
                }
            default:
                return "";
        }
    }

    /**
     * Current raw value to place the picker on: 1 for an enabled OnOff option, the parsed
     * parameter (0 when empty) for the other enabled types, 0 when disabled or suspended, and null
     * while a change is running.
     */
    private Integer getNotFormattedValue() {
        switch (getStatus()) {
            case STATUS_ENABLED:
                switch (getParametersType()) {
                    case OnOff:
                        return 1;
                    case Numeric:
                    case List:
                        return getParameters().isEmpty() ? 0 : getParametersValue();
                }
            case STATUS_DISABLED:
            case STATUS_SUSPENDED:
                    return 0;
        }
        return null;
    }

    /**
     * True between setStatusRunning and an updateData call that writes a settled status.
     */
    public boolean isRunning() {
        int status = getStatus();
        return status == STATUS_CHANGING_OFF || status == STATUS_CHANGING_ON || status == STATUS_CHANGING_VALUE;
    }

    /**
     * The type must be one of the six in commandMap, because the looked-up name is dereferenced.
     */
    public boolean isSameCommand(String command) {
        return commandMap.get(getType()).equals(command);
    }

    /**
     * Compares the picker label at the index with the current display text and reports a change
     * whenever the two strings differ. While a change is running, getValue is empty, so any
     * non-empty label counts as changed.
     */
    public boolean isValueChanged(int index) {
        return !getAvailableValues(null)[index].equals(getValue());
    }

    /**
     * Marks the option as changing, so isRunning reports true and getValue returns "" until
     * updateData stores a new status.
     */
    public void setStatusRunning() {
        try {
            lJsonData.put(TAG_STATUS, STATUS_CHANGING_VALUE);
        }
        catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "setStatusRunning", e);
        }
        GtLog.d(DEBUG_TAG, String.format("%s - option set: %d", getDescription(), getStatus()));
    }

    /**
     * Copies the status from a server command record into the stored JSON. For Numeric and List
     * types it also re-encodes the hex parameters in upper case without leading zeros, so "03e8"
     * is stored as "3E8". The status is written first, so it is kept even when the parameters fail
     * to parse; a missing or invalid parameter is logged and the old parameters stay.
     */
    public void updateData(JSONObject command) {
        try {
            lJsonData.put(TAG_STATUS, Utility.getIntFromData(TAG_STATUS, command));
            if (getParametersType() == ParametersType.Numeric || getParametersType() == ParametersType.List) {
                int paramsVal = Integer.parseInt(command.getString(TAG_PARAMS), 16);
                lJsonData.put(TAG_PARAMS, String.format("%X", paramsVal));
            }
        } catch (JSONException | NumberFormatException e) {
            GtLog.printStackToLog(DEBUG_TAG, "updateData", e);
        }
    }

    @Override
    public String toString() {
        // Produces, for example, "(description) 120 Km/h!".
        String format = "(%s) %s!";
        return String.format(format, getDescription(), getValue());
    }

    public String getDescription() {
        return getDescription(getType());
    }

    public String getIcon() {
        return getIcon(getType());
    }
}
