package it.lannora.gtsatsystem;

/**
 * Payload sent through MessagesHandler.setUpdate. The type says what changed: "FleetUpdate",
 * "RequestUpdate", "OptionChanged", "LocationAddress" or "MobilesUpdate".
 */
public class UpdateData {

    private final String type;

    public UpdateData(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.format("UpdateData (%s)", type);
    }
}
