package it.lannora.gtsatsystem;

import android.content.res.Resources;

import java.util.Locale;

/**
 * A device command: its name, e.g. "ALARM", and its parameters, where "1" means on and "2" off.
 */
public class Command {

    private final String command;
    private final String parameter;

    public Command(String command, String parameter) {
        this.command = command;
        this.parameter = parameter;
    }

    public String getCommand() {
        return command;
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * The lower-case name with "_on" for "1" and "_off" for "2", e.g. "alarm_off". "LOCATE" gives
     * "locate" and "CAR_FINDER" always "car_finder_on"; other parameters give the bare name.
     */
    public String getCommandKey() {
        String key = String.valueOf(command).toLowerCase(Locale.ROOT);
        if (key.equals("locate")) {
            return key;
        }
        if (key.equals("car_finder") || "1".equals(parameter)) {
            return key + "_on";
        }
        if ("2".equals(parameter)) {
            return key + "_off";
        }
        return key;
    }

    /**
     * The localized label named by the upper-cased key, e.g. R.string.ALARM_ON. Option commands
     * (PARKING_PROTECTION, SPEED_LIMIT, ...) and any other command give "".
     */
    public String getCommandDescription() {
        Resources res = ApplicationController.getInstance().getResources();
        switch (getCommandKey()) {
            case "locate":
                return res.getString(R.string.LOCATE);
            case "car_finder_on":
                return res.getString(R.string.CAR_FINDER_ON);
            case "alarm_on":
                return res.getString(R.string.ALARM_ON);
            case "alarm_off":
                return res.getString(R.string.ALARM_OFF);
            case "engine_immobilizer_on":
                return res.getString(R.string.ENGINE_IMMOBILIZER_ON);
            case "engine_immobilizer_off":
                return res.getString(R.string.ENGINE_IMMOBILIZER_OFF);
            case "service_on":
                return res.getString(R.string.SERVICE_ON);
            case "service_off":
                return res.getString(R.string.SERVICE_OFF);
            case "tracking_on":
                return res.getString(R.string.TRACKING_ON);
            case "tracking_off":
                return res.getString(R.string.TRACKING_OFF);
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", command, parameter);
    }
}
