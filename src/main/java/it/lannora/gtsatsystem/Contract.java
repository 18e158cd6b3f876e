package it.lannora.gtsatsystem;

import android.content.res.Resources;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questa classe mantiene un riferimento dei dati specifici per il contratto
 * compreso l ultima posizione, i comandi che e in grado di eseguire e le 
 * richieste pending
 */
public class Contract {

	//This model is for personals
	private final static String DEVICES_FOR_PERSONALS[] = { "GT995TR", "GT995TRP" };
	private final static String DEBUG_TAG = "Contract"; 
	private static final boolean TRACKING_OFF = false;
	private static final int TAG_EXPIRATION_CONTRACTS_NUMBER = 3;
	private static final int TAG_EXPIRATION_ONE_TO_THREE = 365;
	private static final int TAG_EXPIRATION_MORE_THREE = 2 * TAG_EXPIRATION_ONE_TO_THREE ;
	private static final String TAG_COMMANDS = "commands";
	private static final String TAG_DEVICE = "device";
	private static final String TAG_LIVEMONITOR = "livemonitor";
	public static final String TAG_GTSATFLEET = "GTSATFLEET";
	private static final String TAG_OPTIONS = "options";
	private static final String TAG_SERVICES = "services";
	private static final String TAG_ID = "id";
	private static final String TAG_BRAND = "vehicleBrand";
	private static final String TAG_MODEL = "vehicleModel";
	private static final String TAG_PLATE = "plate";
	private static final String TAG_ODOMETER = "odometer";
	private static final String TAG_VEHICLE_TYPE = "vehicleType";
	private static final String TAG_COMMANDS_DEVICE = "deviceId";
	private static final String TAG_COMMANDS_NAME = "name";
	private static final String TAG_COMMANDS_COMMAND = "command";
	private static final String TAG_COMMANDS_PARAMETERS = "parameters";
	private static final String TAG_USERD_ID = "userId";
	private static final String TAG_FLEET_ID = "fleetId";
	private static final String TAG_ALIAS = "alias";

	public static final int TYPE_BOAT = 8;
	private final ApplicationController application;
	private JSONObject lContractJSON;	/**< json del contratto */
	private HashMap<String, Command> lCommands;
	private HashMap<Integer, ContractOptions> lOptions;
	private ArrayList<ContractService> lServices;/**< lista di servizzi possibili per il contratto	 */
	private SortedMap<Integer, RequestContract> lRequests;/**< lista delle richieste, ordinata per ID decrescente */
	private LiveMonitor liveMonitor;
	private int contractsNumber = 0;
	/**
	 * Costruttore
	 * @param aConctractJSON json del contratto
	 */
	public Contract(JSONObject aConctractJSON) {

		lContractJSON = aConctractJSON; 
		application = ApplicationController.getInstance();
		// Requests are kept sorted by id in descending order, so position 0 in getRequestByPos is
		// the highest id.
		lRequests = new TreeMap<Integer, RequestContract>(Collections.reverseOrder());
		// The extraction order matters: extractOptions passes this to ContractOptions before
		// extractServices has run, so lServices is still null during those constructor calls.
		extractData();
		extractCommands();
		extractOptions();
		extractServices();
	}	
	
	/**
	 * contractsCounter only affects getPersonalServiceInformation. The one-argument constructor
	 * leaves it at 0, which shows the unlimited expiration label.
	 */
	public Contract(JSONObject aConctractJSON, int contractsCounter) {

		lContractJSON = aConctractJSON;
		contractsNumber = contractsCounter;
		application = ApplicationController.getInstance();
		lRequests = new TreeMap<Integer, RequestContract>(Collections.reverseOrder());
		extractData();
		extractCommands();
		extractOptions();
		extractServices();
	}

	/**
	 * Retrieve current battery percent
	 * 
	 * @return the percent of current battery
	 */
	private int batteryPercent() {

		return liveMonitor.getBatteryPercent();
	}

	/**
	 * Set the list of commands for this contract
	 */
	private void extractCommands() {

		JSONObject command;
		
		// The map is created before parsing, so it is never null. A missing "commands" key or a
		// bad element logs the error and keeps the commands parsed so far.
		lCommands = new HashMap<String, Command>();
		try {

			JSONArray commands = lContractJSON.getJSONArray(TAG_COMMANDS);
			for (int i = 0; i < commands.length(); i++) {
				command = commands.getJSONObject(i);
				String commandName = Utility.getStringFromData(TAG_COMMANDS_NAME, command);
				String commandParam = Utility.getStringFromData(TAG_COMMANDS_PARAMETERS, command);
				Command jsonCommand = new Command(commandName, commandParam);
				// Commands are keyed by getCommandKey, and a later entry with the same key
				// replaces the earlier one.
				lCommands.put(jsonCommand.getCommandKey(), jsonCommand);
			}
		} catch (JSONException je) {
			GtLog.printStackToLog(DEBUG_TAG, "getCommand", je);
		}					
	}

	/**
	 * Retrieve from JSON data all data needed from the get position 
	 */
	private void extractData() {
		
		liveMonitor = new LiveMonitor(Utility.getJsonObjFromData(TAG_LIVEMONITOR, lContractJSON));

	}

	/**
	 * Retrieve the list of options from the JSON and stored it in a
	 * locat variable. 
	 */
	private void extractOptions() {

		ContractOptions option;
		
		// A missing "options" array leaves the map empty. Options are keyed by type, and a later
		// duplicate type replaces the earlier one.
		lOptions = new HashMap<Integer, ContractOptions>();
		try {

			JSONArray commands = lContractJSON.getJSONArray(TAG_OPTIONS);
			for (int i = 0; i < commands.length(); i++) {
				JSONObject jsonOption = commands.getJSONObject(i);
				option = new ContractOptions(jsonOption, this);
				lOptions.put(option.getType(), option);
			}
		} catch (JSONException je) {
			GtLog.printStackToLog(DEBUG_TAG, "extractOptions", je);
		}					
	}

	/**
	 * Retrive all services allowed for the current contract and put in a local array
	 */
	private void extractServices() {

		ContractService service;
		// A missing "services" array leaves the list empty, so every has...Service check returns
		// false.
		lServices = new ArrayList<ContractService>();
		try {
			JSONArray commands = lContractJSON.getJSONArray(TAG_SERVICES);
			for (int i = 0; i < commands.length(); i++) {
				JSONObject command = commands.getJSONObject(i);
				service = new ContractService(command);
				lServices.add(service);
			}
		} catch (JSONException je) {
			GtLog.printStackToLog(DEBUG_TAG, "extractServices", je);
		}					
		
	}

	/**
	 * Gets the battery level.
	 *
	 * @return the battery level
	 */
	private String getBatteryLevel() {

		return Integer.valueOf(liveMonitor.getBatteryPercent()).toString() + " %";
	}

	/**
	 * Return the command data of the specific command
	 * @param commandName the name of the command
	 * @return the command, or null if not available
	 */
	private Command getCommand(String commandName) {

		return lCommands.get(commandName);
	}


	/**
	 * Extract the information about the services paid by the company
	 * @return a list of info to show in the dashboard
	 */
	private LinkedHashMap<String, String> getCompanyServiceInformation() {

	    LinkedHashMap<String,String> lServices;
	    String strData;
	    Resources res = ApplicationController.getInstance().getResources();

	    lServices = new LinkedHashMap<String,String>();
	    // this.lServices is the field; the local lServices declared above is the result map.
	    for (ContractService service : this.lServices) {

	        if (service.isCompanyService()) {
	    	   	strData = service.getName();
	    	   	// Keys are the localized labels, so with several company services each later one
	    	   	// overwrites the earlier values. Entries keep the position of their first
	    	   	// insertion.
	    	   	lServices.put(res.getString(R.string.dashboard_label_name), strData);
	    	   	strData = service.getExpireAt();
	    	   	// An empty expiration date adds no expiration row.
	    	   	if (!strData.equals(""))
	    	   		lServices.put(res.getString(R.string.dashboard_label_expiration), strData);
	    	}
	    }
	    return lServices;
	}

	private LinkedHashMap<String, String> getDeviceDashboard(int iAddresType) {

		LinkedHashMap<String, String> lDetails;
		String strData;
		Resources res = ApplicationController.getInstance().getResources();

		lDetails = new LinkedHashMap<String,String>();
		
       	// Insertion order is the display order of the device section.
       	strData = getLastConnectionDate();
    	lDetails.put(res.getString(R.string.dashboard_label_updated_at), strData);

    	strData = getLastPositionDate();
    	lDetails.put(res.getString(R.string.dashboard_label_gps_updated_at), strData);

    	strData = application.getAddressFromGeocoder(this.getLatitude(), this.getLongitude(), iAddresType);
    	lDetails.put(res.getString(R.string.dashboard_label_position), strData);

    	strData = getGsmField();
    	lDetails.put(res.getString(R.string.dashboard_label_csq), strData);

    	if (this.hasAltitude()) {
        	strData = getAltitude();
        	lDetails.put(res.getString(R.string.dashboard_label_altitude), strData);
    	}
    	strData = getSpeed();
    	lDetails.put(res.getString(R.string.dashboard_label_speed),strData);

    	// Battery is shown only for personal models and the alarm, engine and odometer rows only
    	// for vehicles. Every contract falls in exactly one of the two groups.
    	if (isForPersonal()) {
        	strData = getBatteryLevel();
         	lDetails.put(res.getString(R.string.dashboard_label_battery), strData);
    	}

    	if (isForVeichles()) {
         	strData = getAlarmStatus();
    		lDetails.put(res.getString(R.string.dashboard_label_activation), strData);
        	strData = getEngineStatus();
        	lDetails.put(res.getString(R.string.dashboard_label_p15), strData);
        	strData = getEngineLockStatus();
         	lDetails.put(res.getString(R.string.dashboard_label_engine_lock), strData);
        	strData = getMaintenanceStatus();
     		lDetails.put(res.getString(R.string.dashboard_label_maintenance), strData);
     		
    		strData = getOdometerData();
    		lDetails.put(res.getString(R.string.dashboard_label_km), strData);
    	}

    	strData = getCodPer();
    	lDetails.put(res.getString(R.string.dashboard_label_device_id), strData);
		
    	strData = getDeviceModel();
    	lDetails.put(res.getString(R.string.dashboard_label_device_type), strData);
		
		return lDetails;
	}

	/**
	 * Return the informations about the driver
	 * @return
	 */
	private LinkedHashMap<String, String> getDriverInformation() {
		
	    LinkedHashMap<String,String> lDriverDetails;
		String strData;
		Transponder transponder;
	    Resources res = ApplicationController.getInstance().getResources();

	    lDriverDetails = new LinkedHashMap<String,String>();

	    transponder = liveMonitor.getTransponder();
	    strData = transponder.getName();
		lDriverDetails.put(res.getString(R.string.dashboard_label_driver_name), strData);

		strData = transponder.getSerialNumber();
		lDriverDetails.put(res.getString(R.string.dashboard_label_driver_sn), strData);

		strData = transponder.getSignalLevel();
		lDriverDetails.put(res.getString(R.string.dashboard_label_driver_rssi), strData);

		strData = transponder.getBatteryLevel();
		lDriverDetails.put(res.getString(R.string.dashboard_label_driver_battery), strData);

	    
	    return lDriverDetails; 
	}
	
	/**
	 * Retrieve the last request done for a specific command
	 * @param lastCommand the command requested
	 * @return the last request done for this command
	 */
	private RequestContract getLastRequestByCommand(Command lastCommand) {
		
		RequestContract lastRequest = null;
		
		// Among requests with the same command description, the one with the latest insert date
		// wins. Iteration runs from the highest id down and after() is strict, so on equal dates
		// the higher id is kept.
		for (Integer key : lRequests.keySet()) {
			RequestContract request = lRequests.get(key);
			if (request.getCommandDescription().equals(lastCommand.getCommandDescription())) {
				if (lastRequest == null || request.getInsertDate().after(lastRequest.getInsertDate())) {
					lastRequest = request;
				}
			}
		}
		return lastRequest;
	}

	/**
	 * Retrieve the odometer value
	 * 
	 * @return the odometer value formatted with the unit of measure
	 */
	private String getOdometerData() {
	
		int odometerValue = Utility.getIntFromData(TAG_ODOMETER, lContractJSON);
		// The raw odometer value is divided by 1000 and shown in Km, e.g. 12340 gives "12.34 Km".
		// The format uses the default locale, so the decimal separator can be a comma.
		float value = (odometerValue == 0 ? 0 : odometerValue / 1000.0F);
		String odometer = String.format("%.2f Km", Float.valueOf(value));
		
		// From 1000 Km up the decimals are dropped by truncation, e.g. 1234567 gives 1234.567 and
		// then "1234 Km".
		if (value >= 1000) {
			odometer = String.format("%d Km", (int)value);
		}
		return odometer;
	}

	/**
	 * Information about the service for this personal
	 * @return
	 */
	private LinkedHashMap<String, String> getPersonalServiceInformation() {
		
	    LinkedHashMap<String,String> lServices;
	    String strData;
	    Date creditsDate;
	    Resources res = ApplicationController.getInstance().getResources();

	    lServices = new LinkedHashMap<String,String>();
	    for (ContractService service : this.lServices) {
	        if (service.isPersonalService()) {
	    	   	strData = service.getName();
	    	   	lServices.put(res.getString(R.string.dashboard_label_name), strData);
	    	   	strData = service.getExpireAt();
	    	   	// A computed or server expiration is shown only when contractsNumber is exactly 1;
	    	   	// any other count shows the unlimited label.
	    	   	if (contractsNumber == 1) {
	    	   		// With no server expiration date, the date is derived from the last credit
	    	   		// recharge. If there is no recharge date, no expiration row is added.
	    	   		if (strData.isEmpty()) {
	    	   			creditsDate = application.getCreditsLastRechargeAt();
	    	   			if (creditsDate != null) {
	    	   				int toSum = TAG_EXPIRATION_ONE_TO_THREE;
	    	   				// The comparison is strict: 3 contracts still get 365 days and 4 or
	    	   				// more get 730. For example, a recharge on 10 March plus 365 days
	    	   				// lands on 10 March of the next year, or 9 March if a 29 February
	    	   				// falls in between.
	    	   				if (application.countUserContracts() > TAG_EXPIRATION_CONTRACTS_NUMBER) {
	    	   					toSum = TAG_EXPIRATION_MORE_THREE;
	    	   				}
	    	   				Calendar calDate = Calendar.getInstance();
	    	   				calDate.setTime(creditsDate);
	    	   				// Adding DAY_OF_YEAR rolls the year forward as needed.
	    	   				calDate.add(Calendar.DAY_OF_YEAR, toSum);
	    	   				creditsDate = calDate.getTime();
	    	   				strData = Utility.getOnlyDateFormatted(creditsDate, application.getBaseContext());
	    	   				lServices.put(res.getString(R.string.dashboard_label_expiration), strData);
	    	   			}
	    	   		} else {
	    	   			lServices.put(res.getString(R.string.dashboard_label_expiration), strData);
	    	   		}
	    	   	} else {
	    	   		strData = res.getString(R.string.scadenza_illimitata);
	    	   		lServices.put(res.getString(R.string.dashboard_label_expiration), strData);
	    	   	}
				strData = application.getCredits();
				lServices.put(res.getString(R.string.labelCrediti), strData);
	    	}
	    }
	    return lServices;
	}
	
	
	/**
	 * Gets the vehicle brand.
	 *
	 * @return the vehicle brand
	 */
	private String getVehicleBrand() {
	
		return Utility.getStringFromData(TAG_BRAND, lContractJSON);
	}

	/**
	 * Extract the informations about the vehicle
	 * @return 
	 */
	private LinkedHashMap<String, String> getVehicleInformation() {

		LinkedHashMap<String, String> lInformations;
		String vehicleData;
	    Resources res = ApplicationController.getInstance().getResources();

	    lInformations = new LinkedHashMap<String, String>();
		vehicleData = getVehicleBrand();
    	lInformations.put(res.getString(R.string.dashboard_label_Vehicle_make), vehicleData);

		vehicleData = getVehicleModel();
    	lInformations.put(res.getString(R.string.dashboard_label_Vehicle_model), vehicleData);

		vehicleData = getPlate();
    	lInformations.put(res.getString(R.string.dashboard_label_plate), vehicleData);
		
    	return lInformations;
	}

	/**
	 * retrieve the model of the vehicle
	 * @return a string representing the vehicle model
	 */
	private String getVehicleModel() {

		return Utility.getStringFromData(TAG_MODEL, lContractJSON);
	}

	/**
	 * Check if the current contract has a service for the company
	 * @return true if has a company service
	 */
	private boolean hasCompanyService() {

		for (ContractService service : lServices) {
	        if (service.isCompanyService()) {
	        	return true;
	        }
		}

		return false;
	}

	/**
	 * Checks if this contract has a paid service
	 * 
	 * @return true if has at least one service paid by the customer
	 */
	private boolean hasPersonalService() {
		
		for (ContractService service : lServices) {
	        if (service.isPersonalService()) {
	        	return true;
	        }
		}

		return false;
	}

	/**
	 * Check if the transponder is set in the last data
	 * @return
	 */
	private boolean hasTransponderData() {
		return liveMonitor.hasTransponderData();
	}

	/**
	 * Is battery low.
	 *
	 * @return true, if is low
	 */
	private boolean isBatteryLow() {
		
		// Bit 8 (0x100) of the system status is read as the low-battery flag.
		return  (liveMonitor.getSystemStatus() & 0x100) == 256;
	}

	/**
	 * check if this contract is for personal
	 * return a boolean value
	 */
	private Boolean isForPersonal() {

		Device myDevice = getDevice();
		// Needs an exact, case-sensitive match of the model name against DEVICES_FOR_PERSONALS.
		return Arrays.asList(DEVICES_FOR_PERSONALS).contains(myDevice.getModelName()) ;
	}

	/**
	 * check if this contract is for vehicles
	 * return a boolean value
	 */
	private boolean isForVeichles() {

		return !isForPersonal();
	}

	private boolean searchCommand(String aCommand) {
		return lCommands.containsKey(aCommand);
	}

	/**
	 * Collect all the data changed by system and set it in JSON
	 * @return the JSON of the contract that is going to save
	 */
	public JSONObject exportData() {

		JSONObject contractOption;

		try {
			// This writes the live data and options back into the JSON object held by this
			// contract and returns that same object. On a JSONException the object can be left
			// partly updated.
			lContractJSON.put(TAG_LIVEMONITOR, liveMonitor.exportData());
			JSONArray jSonArray = new JSONArray();
			// HashMap iteration order is unspecified, so the exported options array has no
			// guaranteed order.
			for (Map.Entry<Integer, ContractOptions> entry : lOptions.entrySet()) {
			    contractOption = entry.getValue().exportData();
			    jSonArray.put(contractOption);
			}
			lContractJSON.put(TAG_OPTIONS, jSonArray);
		} catch (JSONException ex) {
			GtLog.printStackToLog(DEBUG_TAG, "exportData", ex);
		}
		
		return lContractJSON;
	}

	public String getAddresLocation(int addressType) {
		return application.getAddressFromGeocoder(this.liveMonitor.getLatitude(), liveMonitor.getLongitude(), addressType);
	}
	
	public String getAlarmStatus() {
		
	    Resources res = ApplicationController.getInstance().getResources();
		if (this.isArmed()) {
			return res.getString(R.string.st_allarme_inserito);
		}
		else {
			return res.getString(R.string.st_allarme_disinserito);
		}
	}
	
	/**
	 * Restituisce l alias del contratto
	 * @return alias
	 */
	public String getAlias() {
		return Utility.getStringFromData(TAG_ALIAS, lContractJSON);
	}

	public String getAltitude() {
	
	    return String.format (application.getResources().getString(R.string.altitude), liveMonitor.getAltitude());
	}
	
	/**
	 * Legge il codice 
	 */
	public String getCodPer() {
		
		return getDevice().getDeviceID();
	}
	
	/**
	 * Return a json object with the command for the specific command
	 * @param command 
	 * @return a JSONObject
	 */
	public JSONObject getCommandJson(String command) {
		// command must be a key in lCommands; otherwise a null Command reaches
		// getCommandJson(Command).
		return getCommandJson(getCommand(command));
	}
	
	public String getContractId() {
		return String.format("%d", Utility.getIntFromData(TAG_ID, lContractJSON));
	}

	public Integer getContractIdToInteger() {
		return Utility.getIntFromData(TAG_ID, lContractJSON);
	}
	
	/**
	 * Restituisce il numero delle richieste
	 * @return un intero corrispondente al numero di richiesste
	 */
	public int getCountRequests() {
		return lRequests.size();
	}
	
    /**
     * Extract from all the data about the contract the information to show on the dashboard section
     * @return
     */
	public LinkedHashMap<String, LinkedHashMap<String, String>> getDashboardData(int iAddresType) {

	    LinkedHashMap<String, LinkedHashMap<String,String>> lDashboardDetails;
	    Resources res = ApplicationController.getInstance().getResources();

	    lDashboardDetails = new LinkedHashMap<String, LinkedHashMap<String,String>>();

	    lDashboardDetails.put(res.getString(R.string.dashboard_header_device), getDeviceDashboard(iAddresType));

	    if (isForVeichles()) lDashboardDetails.put(res.getString(R.string.dashboard_header_vehicle), getVehicleInformation());

	    if (hasPersonalService()) lDashboardDetails.put(res.getString(R.string.dashboard_header_personal_service), getPersonalServiceInformation());

	    if (hasTransponderData()) lDashboardDetails.put(res.getString(R.string.dashboard_header_driver), getDriverInformation());

	    if (hasCompanyService()) lDashboardDetails.put(res.getString(R.string.dashboard_header_company_service), getCompanyServiceInformation());
		
		return lDashboardDetails;
	}

    /**
     * Return the object with all data for the GPS device
     * @return object with all data for the GPS
     */
    protected Device getDevice() {
    	// A new Device is built from the JSON on every call. It returns null when the contract has
    	// no "device" object, and callers in this class use the result without a check.
    	JSONObject deviceJSON;
    	Device device;
    	
    	device = null;
		try {
			deviceJSON = lContractJSON.getJSONObject(TAG_DEVICE);
			device = new Device(deviceJSON);
		} catch (JSONException e) {
			GtLog.printStackToLog(DEBUG_TAG, "getDevice", e);
		}
		return device;
    }

	/**
	 * Return the type of the device attached to the current contract
	 * @return the device type
	 */
	public String getDeviceModel() {
		
		Device gpsDevice;
		
		gpsDevice = getDevice();
		return gpsDevice.getModelName();
	}

	public int getDirection() {
		return  liveMonitor.getDirection();
	}

	/**
	 * Extract the status colour and the status string to show in the drawer
	 * @return a Pair <String, Integer> where string is PAIR.first and colour is PAIR.second 
	 */
	public Pair<String, Integer> getDrawerStatus() {
		
		// If no state matches, the status stays empty with the light background colour.
		String status="";
		int colour =  application.getResources().getColor(R.color.backgroud_color_light);
		
		// Each branch checks states in priority order and the first match wins. For personal
		// models low battery outranks stopped, in motion and off. For vehicles armed outranks
		// maintenance, engine on and engine locked.
		if (this.isForPersonal()) {
			if (isBatteryLow()) {
				status = application.getResources().getString(R.string.drawer_st_battery);
				colour = application.getResources().getColor(R.color.rosso);
			}
			else if (this.liveMonitor.isStopped()) {
				status = application.getResources().getString(R.string.drawer_st_stopped);
				colour = application.getResources().getColor(R.color.amber);
			}
			else if (this.liveMonitor.isInMotion()) {
				status = application.getResources().getString(R.string.drawer_st_in_motion);
				colour = application.getResources().getColor(R.color.green);
			}
			else if (this.liveMonitor.isOff()) {
				status = application.getResources().getString(R.string.drawer_st_turned_off);
				colour = application.getResources().getColor(R.color.purple);
			}
		}
		else if (this.isForVeichles()) {
			if (isArmed()) {
				status = application.getResources().getString(R.string.drawer_st_armed);
				colour = application.getResources().getColor(R.color.purple);
			}
			else if (isUnderMaintenance()) {
				status = application.getResources().getString(R.string.drawer_st_maintenance);
				colour = application.getResources().getColor(R.color.amber);
			}
			else if (isEngineStarted()) {
				status = application.getResources().getString(R.string.drawer_st_engine_on);
				colour = application.getResources().getColor(R.color.green);
			}
			else if (isEngineLocked()) {
				status = application.getResources().getString(R.string.drawer_st_engine_locked);
				colour = application.getResources().getColor(R.color.rosso);
			}
		}

		return Pair.create (status, colour);
	}

	/**
	 * Return the array of integers representing the index of editable options 
	 * @return the array of options code editable
	 */
	public Integer[] getEditableContractOptions() {
		// Key order comes from the HashMap and is unspecified.
		Integer[] editableOptions = new Integer[lOptions.keySet().size()];
		lOptions.keySet().toArray(editableOptions);
		return editableOptions;
	}

	public String getEngineLockStatus() {
		
	    Resources res = ApplicationController.getInstance().getResources();
		if (this.isEngineLocked()) {
			return res.getString(R.string.st_bloccomotore_inserito);
		}
		else {
			return res.getString(R.string.st_bloccomotore_disinserito);
		}
	}

	public String getEngineStatus() {

	    Resources res = ApplicationController.getInstance().getResources();
		if (this.isEngineStarted()) {
			return res.getString(R.string.st_p15_attivo);
		}
		else {
			return res.getString(R.string.st_p15_disattivo);
		}
	}
	
	public String getGsmField() {
		
		// Scales the 0–31 CSQ range to a percentage with integer division, e.g. 15 gives 1500 / 31
		// = 48 %. Values above 31 give more than 100 %.
		int gsmLevel = (liveMonitor.getCsq() * 100) / 31;

	    return Integer.valueOf(gsmLevel).toString() + " %";

	}
	
	public Integer[] getHistory() {
	
		List<Integer> options = new ArrayList<Integer>();
		Device myDevice;
		// The result holds option type 2 only, or is empty. It is included for GT998T and GT999
		// families even when the contract has no such option.
		Integer history = ContractOptions.OPT_ROUTES;
		
		myDevice = this.getDevice();
		
		if (myDevice.getFamilyModel().equals("GT998T") || 
				myDevice.getFamilyModel().equals("GT999") || 
				lOptions.containsKey(history)) {
			options.add(history);
		}
		return options.toArray(new Integer[options.size()]);
	}
	
	/**
	 * Retrieve the last date connection from the getpositions data 
	 * @return
	 */
	public String getLastConnectionDate() {

		return Utility.getDateFormatted(liveMonitor.getLastConnetionAt(), false);
	}
	
	/**
	 * l ultima data di aggiornamento del master
	 * @param isAbsoluteDate True for absolute date
	 * @return a string with the last time
	 */
	public String getLastGPSDate(boolean isAbsoluteDate) {

	    Resources res = ApplicationController.getInstance().getResources();
		Date myDate = liveMonitor.getLastFixAt();
		
		if (isAbsoluteDate) {
			return  Utility.getHumanDateTime(myDate);
		}
		else {
			return Utility.getDateFormatted(myDate, true);
		}
	}

	/**
	 * Format the date of the lastPosition from the JSON data 
	 * 
	 * @return the date of the last GPS position formatted
	 */
	public String getLastPositionDate() {
		
		return Utility.getDateFormatted(liveMonitor.getLastFixAt(), false);
	}
	
	/**
	 * Gets the latitude coordinate
	 * @return latitude coordinate
	 */
	public double getLatitude() {

		return liveMonitor.getLatitude();
	}
	
	/**
	 * Gets the longitude coordinate
	 * @return longitude coordinate
	 */
	public double getLongitude() {

		return liveMonitor.getLongitude();
	}
	
	public String getMaintenanceStatus() {
		
	    Resources res = ApplicationController.getInstance().getResources();

		if (this.isUnderMaintenance()) {
			return res.getString(R.string.st_manutenzione_inserito);
		}
		else {
			return res.getString(R.string.st_manutenzione_disinserito);
		}
	}
	
	/**
	 * Restituisce l opzione del tipo richiesto
	 * @param optType Tipo di opzione cercata
	 * @return	l opzione, o null se non presente
	 */
	public ContractOptions getOptionByType(Integer optType) {
		return lOptions.get(optType);
	}
	
	/**
	 * Get the information about the user plate
	 * @return a string rappresenting the vehicle's plate
	 */
	public String getPlate() {
		
		return Utility.getStringFromData(TAG_PLATE, lContractJSON);
	}
	
	/**
	 * Retrieve the request at the position indicate
	 * @param position the index of request to retrieve
	 * @return an element from the list
	 */
	public RequestContract getRequestByPos(int position) {
		// Copies all requests into a new list on each call. An out-of-range position throws
		// IndexOutOfBoundsException.
		return new ArrayList<RequestContract>(lRequests.values()).get(position);
	}

	/**
	 * Return the actual speed
	 * @return the speed of the device
	 */
	public String getSpeed() {
		
	    return String.format (application.getResources().getString(R.string.speed), liveMonitor.getSpeed());
	}
	
	public String getSpeedAndAltitude() {
		
	    return String.format (application.getResources().getString(R.string.speed_on_map), liveMonitor.getSpeed(), liveMonitor.getAltitude());
	}

	/**
	 * Returns the integer value with the vehicle type
	 * 
	 * @return integer value
	 */
	public int getVehicleType() {
	
		return Utility.getIntFromData(TAG_VEHICLE_TYPE, lContractJSON);
	}

	/**
	 * Gets the vehicle type.
	 *
	 * @return the vehicle type
	 */
	public String getVehicleTypeString() {
	
		return String.format("%d", Utility.getIntFromData(TAG_VEHICLE_TYPE, lContractJSON));
	}

	/**
	 * Check if the current device has the altitude
	 * @return
	 */
	public boolean hasAltitude() {
		
		// Family names not listed here report no altitude.
		switch (getDevice().getFamilyModel()) {
			case "GT990T":
			case "GT998T":
			case "GT995T":
			case "GT999":
				return true;
				
			case "GT990":
				return false;
		}
	
		return false;
	}
	
	public boolean isArmed() {
	
		// Bit 0 of the alarm status means armed.
		return (liveMonitor.getAlarmStatus() & 1) == 1;
	}
    
	/**
     * A command is pending if its last request is still running
     */
	
	public Boolean isCommandPending(String aCommand) {

		// aCommand must be a key in lCommands whenever any request is stored; otherwise a null
		// Command is compared in getLastRequestByCommand.
		Command lastCmd = getCommand(aCommand);
		RequestContract lastRequest = getLastRequestByCommand(lastCmd);

		return (lastRequest != null && lastRequest.isRunning());
    }

	/**
	 * Return the online state of the device
	 * @return true when connected
	 */
	public boolean isConnected () {

		return liveMonitor.isConnected();
	}

	/**
	 * Check if this contracto will required credit 
	 * @return a boolean value
	 */
	public boolean isCreditRequires() {
		
		// Credit is required unless at least one service is named GTSATFLEET. A contract with no
		// services requires credit.
		boolean creditRequired = true;
		
		for (ContractService service : lServices) {
	        if (service.getName().equals(TAG_GTSATFLEET)) {
	        	creditRequired = false;
	        }
		}
		return creditRequired;
	}

	public boolean isEngineLocked() {
	
		// Bit 6 (0x40) of the alarm status means engine locked.
		return (liveMonitor.getAlarmStatus() & 0x40) == 64;
	}
	
	public boolean isEngineStarted() {
		
		// Bit 0 of the input status means the engine is started.
		return (liveMonitor.getInputStatus() & 1) == 1;
	}
	
	public boolean isEquals(Contract contract) {
		
		// Contracts are compared by alias only.
		return this.getAlias().equals(contract.getAlias());
	}
	
	/**
	 * Verifica se e abilitato un comando
	 * 
	 * @param optionIndex indice dell opzione
	 * @return	true se l opzione e abilitata
	 */
	public boolean isOptionEnabled(int optionIndex) {
		
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_locate)) return searchCommand("locate");
		// This range check runs before the later equality checks, so any index at or above
		// index_guide_me is enabled even if it equals one of the indexes below.
		if (optionIndex >= this.application.getResources().getInteger(R.integer.index_guide_me)) return true;
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_car_finder)) return searchCommand("car_finder_on");
		// Each on/off option is enabled only when the device has the command and the current state
		// is the opposite one. For example, alarm_on requires the alarm to be disarmed.
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_maintenance_on)) return (!searchCommand("service_on") || this.isUnderMaintenance() ? false : true);
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_maintenance_off)) return (!searchCommand("service_off") || !this.isUnderMaintenance() ? false : true);
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_alarm_on)) return (!searchCommand("alarm_on") || this.isArmed() ? false : true);
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_alarm_off)) return (!searchCommand("alarm_off") || !this.isArmed() ? false : true);
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_engine_lock_on)) return (!searchCommand("engine_immobilizer_on") || this.isEngineLocked() ? false : true);
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_engine_lock_off)) return (!searchCommand("engine_immobilizer_off") || !this.isEngineLocked() ? false : true);
		// tracking_on is offered only while the device is not connected, and tracking_off is
		// always disabled.
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_tracking_on)) return (!searchCommand("tracking_on") || this.isConnected() ? false : true);
		if (optionIndex == this.application.getResources().getInteger(R.integer.index_tracking_off)) return TRACKING_OFF;

		return false;
	}

	/**
	 * Controlla se e attivo lo status MAINTENANCE
	 */
	public boolean isUnderMaintenance() {
		
		// Bit 7 (0x80) of the system status means maintenance.
		return (liveMonitor.getSystemStatus() & 0x80) == 128;
	}
	
	@Override
	public String toString() {
		
		// %5$d and %6$d require speed and altitude to be integral types. %,.5f adds locale
		// grouping separators to the coordinates.
		return String.format("Contract %1$s (%2$s)\nPos: %3$,.5f-%4$,.5f %5$d Km/h (%6$d m)", 
				this.getAlias(), this.getCodPer(),
				this.getLatitude(), this.getLongitude(),
				this.liveMonitor.getSpeed(),
				this.liveMonitor.getAltitude()
			);
	}

	/**
	 * Update the contract with new data coming from the pusher
	 * @param aLiveMonitor new data from the server
	 */
	public void updateFromPusher(LiveMonitor aLiveMonitor) {

		// Replaces the whole live monitor. The next exportData writes this new object into the
		// contract JSON.
		liveMonitor = aLiveMonitor;
	}
	
	/**
     * Store or replace an option by its type
     * @param option the option to store
     */	
	public void updateOption(ContractOptions option) {

		lOptions.put(option.getType(), option);
	}

	/**
	 * Set the status of the options depend on the command string returned from the server
	 * @param command the command to search in the array
	 */
	public boolean updateOptionByCommand(String command) {

		for (Map.Entry<Integer, ContractOptions> entry : lOptions.entrySet()) {
			    ContractOptions value = entry.getValue();
			    if (value.isSameCommand(command)) {
			    	// Only the first matching option is marked running. Putting back an existing
			    	// key is not a structural change, so it does not break the ongoing iteration.
			    	value.setStatusRunning();
			    	lOptions.put(entry.getKey(), value);
			    	return true;
			    }
		}
		return false;
	}
    
	/**
	 * Aggiunge alla lista ordinata in maniera decrescente secondo l ID, l ultimo update
	 * @param rContract	Richiesta contrattuale
	 */
	public void updateRequest(RequestContract rContract) {
		
		// A request with the same id is replaced, so each id appears at most once.
		if (lRequests.containsKey(rContract.getId())) {
			lRequests.remove(rContract.getId());
		}
		lRequests.put(rContract.getId(), rContract);
	}
    
	/**
     * Return the json object for the required command
     * @param lCommand the command
     * @return JSONObject with the json command
     */
    public JSONObject getCommandJson(Command lCommand) {

    	JSONObject command = new JSONObject();
    	// On a JSONException the partly filled object is still returned.
    	try {
			command.put(TAG_COMMANDS_DEVICE, this.getDevice().getDeviceID());
			command.put(TAG_COMMANDS_COMMAND, lCommand.getCommand());
			command.put(TAG_COMMANDS_PARAMETERS, lCommand.getParameter());
		} catch (JSONException e) {
			GtLog.printStackToLog(DEBUG_TAG, "getCommandJson", e);
		}
    	
		return command ;
	}
}
