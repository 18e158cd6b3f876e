package it.lannora.gtsatsystem;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationController extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String APPLICATION_DATA_FILE = "AppData.txt";
    private static final String DEBUG_TAG = "ApplicationController";
    private String lGCMToken;
    private String pusherFocus;
    private JSONObject localJSonDati;
    private boolean lAppVisible;

    private User lUsr;
    private String lToken;
    private int storeAppVersion;
    private String storeAppVersionName;
    private String lUsrStr;
    private String authCookie;
    private String lPwd;

    private LinkedHashMap<Integer, Fleet> fleetList;

    private LinkedHashMap<Integer, Route> localRoute;
    private LinkedHashMap<String, ReverseGeocoder> locationCache;

    private boolean setFleetRequest;
    private boolean localLogged;
    private boolean lAppUpdate;
    private Date[] historyDateArray;
    private HashMap<String, Bundle> lAppBundle;
    private MessagesHandler mMessagesHandler;
    private boolean mMapPrefsChanged;


    // selected contract (as saved or obtained in MAP Page)
    private Contract selectedDevice;

    private static ApplicationController sInstance;

    public Typeface fontIconSL;
    public Typeface fontIconAW;

    private PusherClient pusherClient;
    private UpdateView updateViewCallBack;
    private Tracker mTracker;

    public ApplicationController() {
        this.setFleetRequest = false;
        this.localLogged = false;
        this.lToken = "";
        this.localRoute = new LinkedHashMap<>();
        this.historyDateArray = new Date[0];
        this.lAppBundle = new HashMap<>();
        this.lUsrStr = "";
        this.lPwd = "";
        this.lAppUpdate = false;
        this.authCookie = "";
    }

    /*
    LOCAL METHODS/FUNCTION - NO ACCESS FUNCTION
     */


    /**
     * Extract data from JSON array object
     *
     * @param jArray array to extract
     * @param total  provided also total contracts num
     * @throws JSONException
     */
    private void extractData(JSONArray jArray, int total) throws JSONException {

        JSONObject jObj;
        Fleet tmpFleet;
        int totContracts = 0;

        this.fleetList = new LinkedHashMap<>();

        for (int i = 0; i < jArray.length(); i++) {
            // extract single fleet JSON object
            jObj = jArray.getJSONObject(i);
            // append all data to local fleest
            tmpFleet = new Fleet(jObj, total);
            this.fleetList.put(tmpFleet.getFleetId(), tmpFleet);
            // count contracts
            totContracts += tmpFleet.getNumberContracts();
        }
        // add count to local user
        this.lUsr.setContractsCount(totContracts);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private int getContractsNumber(JSONObject jObj) throws JSONException {
        return getContractsNumber(jObj, false);
    }

    private int getContractsNumber(JSONArray jArray) throws JSONException {
        int total = 0;
        for (int i = 0; i < jArray.length(); i++) {
            total += getContractsNumber(jArray.getJSONObject(i), true);
        }
        return total;
    }

    /**
     * Print out number of contracts/fleet array
     *
     * @param jObj      object to count
     * @param fromFleet is a fleet object?
     * @return
     * @throws JSONException
     */
    private int getContractsNumber(JSONObject jObj, boolean fromFleet) throws JSONException {

        JSONArray jArrayContract;
        int total = 0;
        int i;

        if (!fromFleet) {
            // extract ALL CONTRACTS
            JSONArray jArrayFleet = jObj.getJSONArray("flotte");
            for (i = 0; i < jArrayFleet.length(); i++) {
                jArrayContract = jArrayFleet.getJSONObject(i).getJSONArray("contracts");
                for (int j = 0; j < jArrayContract.length(); j++) {
                    total++;
                }
            }
        } else {
            // update total only for fleetId
            jArrayContract = jObj.getJSONArray("contracts");
            for (i = 0; i < jArrayContract.length(); i++) {
                total++;
            }
        }

        return total;
    }

    @NonNull
    private List<Pair<String, String>> getDrawerPairs(LinkedHashMap<Integer, Fleet> fleetList) {
        List<Pair<String, String>> lstContract = new ArrayList<>();
        if (fleetList != null) {
            for (Map.Entry<Integer, Fleet> item : fleetList.entrySet()) {
                // insert type of row and only id if needed differentiate between contracts
                lstContract.add(new Pair<>("FLEET", String.valueOf(item.getKey())));
                // add all devices
                lstContract.addAll(item.getValue().getContractsList());
            }
        }
        return lstContract;
    }

    private Contract getFirstContracts() {
        Contract selected = null;
        for (Map.Entry<Integer, Fleet> fleet : fleetList.entrySet()) {
            if (fleet.getValue().getNumberContracts() > 0) {
                selected = fleet.getValue().getContract(0);
                break;
            }
        }
        return selected;
    }

    public static synchronized ApplicationController getInstance() {
        return sInstance;
    }

    /**
     * Restore current contract InfoPager if it's exists otherwise retrieve a
     * first one, else if none return null
     *
     * @param contract current device (from logged data)
     * @return Contract extract from current data loaded
     */
    private Contract restoreCurrentContract(Contract contract) {
        Contract selected;
        // if logged
        if (isLoggedIn()) {
            // if no current contract in preference keep first one as current
            if (contract == null) {
                selected = getFirstContracts();
            } else {
                Fleet fleet = this.getFleetByCodPer(contract.getCodPer());
                // if current device still exists keep selected
                if (fleet != null) {
                    selected = this.getContractByCodper(contract.getCodPer());
                } else {
                    // otherwise reset selected to first one
                    selected = getFirstContracts();
                }
            }
        } else {
            selected = null;

        }
        return selected;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /*
    PUBLIC ACCESS METHODS/FUNCTIONS
     */

    /**
     * Check if credit pass quota control
     *
     * @return True if credits are at least 20
     */
    public boolean checkCredits() {
        return this.getCreditsVal() > 19;
    }

    /**
     * Clearing all data (if needed)
     */
    public void clearData() {
        this.fleetList = new LinkedHashMap<>();
        this.lUsr = null;
    }

    /**
     * Count number of device/contract (global)
     *
     * @return number of devices
     */
    public int countUserContracts() {
        return lUsr.getContractsCount();
    }

    public void dispatchAnalytics() {
        GoogleAnalytics disAn = GoogleAnalytics.getInstance(this);
        disAn.dispatchLocalHits();
    }

    /**
     * Return the cached address for the location key
     *
     * @param key lat/lng
     * @return
     */
    public String getAddressFromCache(String key, int formatType) {

        return locationCache.get(key).getAddress(formatType);
    }

    /**
     * Interact with local cache for get an address from lat/lng pair valid or
     * if any in cache return
     *
     * @param latitude  coordinates
     * @param longitude coordinate
     * @return map location as address
     */
    public String getAddressFromGeocoder(double latitude, double longitude, int formatType) {

        String key = ReverseGeocoder.getLocationKey(latitude, longitude);

        if (locationCache.containsKey(key)) {
            return locationCache.get(key).getAddress(formatType);
        } else {

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // check if connection is available
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                getReverseGeoCoder(latitude, longitude);
            }
            // return initial string for location
            return String.format("%1$s / %2$s", Double.toString(latitude), Double.toString(longitude));
        }

    }

    /**
     * Alias from id
     *
     * @param cod
     * @return
     */
    public String getAliasFromId(String cod) {
        Contract item = getContractByCodper(cod);
        if (item != null) {
            return item.getAlias();
        } else {
            return String.format("Id.%s", cod);
        }
    }

    /**
     * Check if the app version changed since the data was stored
     *
     * @return
     */
    public boolean getAppUpdated() {
        return lAppUpdate;
    }

    /**
     * Retrieve authorization token
     *
     * @return String of token obtained from json string on login response
     */
    public String getAuthToken() {
        return lToken;
    }

    public Bundle getBundle(String key) {
        if (this.lAppBundle.containsKey(key)) {
            return this.lAppBundle.get(key);
        } else {
            return new Bundle();
        }
    }

    public Contract getContractByAlias(String alias) {

        Contract lContract = null;

        for (Map.Entry<Integer, Fleet> fleet : fleetList.entrySet()) {
            if (fleet.getValue().containsContractByAlias(alias)) {
                lContract = fleet.getValue().getContractByAlias(alias);
                break;
            }
        }

        return lContract;
    }

    public Contract getContractByCodper(String cod) {
        Contract result = null;
        for (Map.Entry<Integer, Fleet> item : fleetList.entrySet()) {
            if (item.getValue().containsContract(cod)) {
                result = item.getValue().getContract(cod);
                break;
            }
        }
        return result;
    }


    public String[] getCredentials() {

        String[] data = new String[2];
        if (lAppUpdate) {
            lAppUpdate = false;
            data[0] = lUsrStr;
            data[1] = lPwd;
        } else {
            data[0] = "";
            data[1] = "";
        }

        return data;
    }

    public String getCredits() {
        return this.lUsr.getCredits();
    }

    public Date getCreditsLastRechargeAt() {
        return this.lUsr.getLastRechargeAt();
    }

    public int getCreditsVal() {
        return this.lUsr.getCreditsVal();
    }

    public Contract getCurrentContract() {
        return this.selectedDevice;
    }

    /**
     * Retrieve from data current selected contract
     *
     * @return valid alias device
     */
    public String getCurrentDeviceAlias() {
        Contract cont = getCurrentContract();
        return cont == null ? "" : cont.getAlias();
    }

    /**
     * Return google analytics tracker
     * @return tracker
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }

    public List<Pair<String, String>> getDrawerList() {
        return getDrawerPairs(this.fleetList);
    }

    public List<Pair<String, String>> getDrawerListFilteredContracts(String filter) {
        LinkedHashMap<Integer, Fleet> lstClone = new LinkedHashMap<>();

        for (Map.Entry<Integer, Fleet> item : fleetList.entrySet()) {
            if (item.getValue().filterContract(filter)) {
                lstClone.put(item.getValue().getFleetId(), item.getValue().getFilteredFleet(filter));
            }
        }

        return getDrawerPairs(lstClone);
    }

    /**
     * Get fleet with requested fleetId
     *
     * @param fleetId id of the fleet (MUST exists as NOT VALIDATED)
     * @return fleet with provided id
     */
    public Fleet getFleet(Integer fleetId) {
        return this.fleetList.get(fleetId);
    }

    public Fleet getFleetByAlias(String alias) {
        Fleet result = null;
        for (Map.Entry<Integer, Fleet> item : fleetList.entrySet()) {
            if (item.getValue().containsContractByAlias(alias)) {
                result = item.getValue();
                break;
            }
        }
        return result;
    }

    public Fleet getFleetByCodPer(String cod) {
        Fleet result = null;
        for (Map.Entry<Integer, Fleet> item : fleetList.entrySet()) {
            if (item.getValue().containsContract(cod)) {
                result = item.getValue();
                break;
            }
        }
        return result;
    }

    public Fleet getFleetByContractID(int id) {
        Fleet result = null;
        for (Map.Entry<Integer, Fleet> item : fleetList.entrySet()) {
            if (item.getValue().containsContractById(id)) {
                result = item.getValue();
                break;
            }
        }
        return result;
    }

    public String getGCMToken() {
        return this.lGCMToken;
    }

    public JSONObject getJSDati() {

        return this.localJSonDati;
    }

    public Route getNextRouteNoDetail() {
        Route localRouteItem;
        for (Map.Entry<Integer, Route> item : this.localRoute.entrySet()) {
            localRouteItem = item.getValue();
            if (localRouteItem.emptyDetail()) {
                return localRouteItem;
            }
        }
        return null;
    }

    public MessagesHandler getObserver() {
        return this.mMessagesHandler;
    }

    public boolean getOptionMenu(int reqval) {
        boolean val = false;

        // if is logged and current contract exists
        if (isLoggedIn() && this.getCurrentContract() != null) {
            // check if is option is enable for this contract
            val = this.getCurrentContract().isOptionEnabled(reqval);
        }

        return val;
    }

    /**
     * Get the reverse geocoder
     *
     * @param latitude
     * @param longitude
     */
    public void getReverseGeoCoder(double latitude, double longitude) {

        String locale = Locale.getDefault().getCountry();
        String url = String.format("https://reversegeocoder.example/v1/lat/%1$s/lng/%2$s/lang/%3$s", "" + latitude,
                "" + longitude, locale);

        final String keyAdd = ReverseGeocoder.getLocationKey(latitude, longitude);

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, header, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ReverseGeocoder location = new ReverseGeocoder(response);
                        locationCache.put(keyAdd, location);

                        GtLog.i(DEBUG_TAG, String.format("Add location [%s]: %s", keyAdd, location.getAddress(ReverseGeocoder.STYLE_SHORT)));
                        // send update to active view
                        getObserver().setUpdate(new UpdateData("LocationAddress"));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                GtLog.i(DEBUG_TAG, String.format("Error (ReverseGeocoder): %s", error.toString()));
            }
        });

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(getBaseContext()).addToRequestQueue(jsonRequest, "REVERSEGEO");
    }

    /**
     * Return the single route item same as get(int index)
     *
     * @param index
     * @return request gt_dati item (search by ID)
     */
    public Route getRoute(int index) {
        if (this.localRoute.containsKey(index)) {
            return this.localRoute.get(index);
        } else {
            return null;
        }
    }

    /**
     * Retrieve the route data as a whole
     *
     * @return HashMap Array with Route object as items
     */
    public LinkedHashMap<Integer, Route> getRoutes() {
        return this.localRoute;
    }

    /**
     * Retrieve current session cookie
     *
     * @return String with cookie
     */
    public String getSessionCookie() {
        return this.authCookie;
    }

    /**
     * Retrieve user codiId for API requests
     *
     * @return retrieve coduse
     */
    public String getUserCodeId() {
        return this.lUsr.getCodUte();
    }

    public String getUserDisplayName() {

        return this.lUsr.getDisplayName();
    }

    /**
     * Check if required cached location is obtained from reversegeocoder api
     *
     * @param key add as lat/lng with comma separator
     * @return valid existing as cached (retrieved succesfully from reversegeocoder api)
     */
    public boolean isAddressInCache(String key) {
        return this.locationCache.containsKey(key);
    }

    /**
     * Check if connection is available or display page warning
     *
     * @return True is data connection is available
     */
    public boolean isConnectionAvailable() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // check if connection is available
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // set message only if not connected
        if (!isConnected) {
            Message pushMessage = new Message("Error", getResources().getString(R.string.msg_title_error),
                    getResources().getString(R.string.network_unavailable), Message.MESSAGE_TIME_LONG, "Show");

            getObserver().setMessage(pushMessage);

        }

        return isConnected;
    }

    /**
     * Check if current extract device is current selected for this screen data
     *
     * @param alias device to use (alias based)
     * @return
     */
    public boolean isCurrentDevice(String alias) {
        return this.selectedDevice.getAlias().equals(alias);
    }

    public boolean isCurrentUserId(String codUteFind) {

        if (isLoggedIn()) {
            return this.lUsr.isSameUser(codUteFind);
        } else {
            return false;
        }
    }

    public boolean isFleetRunning() {
        return this.setFleetRequest;
    }

    /**
     * Check if user is logged (check local variable)
     *
     * @return true if user is logged, false otherwise
     */
    public boolean isLoggedIn() {
        return this.localLogged;
    }

    public boolean isMapPreferencesChanged() {
        return mMapPrefsChanged;
    }

    /**
     * Return if app is showed to user or not (background)
     *
     * @return Currently is on resum
     */
    public boolean isVisible() {
        return lAppVisible;
    }

    public void loadData() {

        int currentVer = getAppVersion(this);
        String currentVerName = getAppVersionName(this);
        GtLog.i(DEBUG_TAG, String.format("Load data (AppVer: %d)", currentVer));
        boolean closeSession = true;
        try {

            FileInputStream fis = openFileInput(APPLICATION_DATA_FILE);
            InputStreamReader isr = new InputStreamReader(fis);

            StringBuilder sb = new StringBuilder();
            while (isr.ready()) {
                sb.append((char) isr.read());
            }
            isr.close();
            fis.close();
            // now sb variable contains JSON file data in String format
            JSONObject storedData = new JSONObject(sb.toString());

            // retrieve data to update local variable
            storeAppVersion = storedData.optInt("app_version", 0);
            storeAppVersionName = storedData.optString("app_version_name", "");
            lToken = storedData.optString("token", "");
            lGCMToken = storedData.optString("gcm_token", "");
            lUsrStr = storedData.optString("user_name", "");
            lPwd = storedData.optString("user_password", "");

            if ((currentVer == storeAppVersion) && (currentVerName.equals(storeAppVersionName))) {

                this.localLogged = storedData.optBoolean("logged", false);
                // if is logged in
                this.authCookie = storedData.optString("cookie", "");
                if (this.localLogged) {
                    // Get user data
                    this.lUsr = new User(storedData.getJSONObject("user_data"));
                    // rebuild current session
                    // extract all fleets and contracts (localJSonDati)
                    JSONArray fromFleet = storedData.getJSONArray("flotte");
                    int numContracts = getContractsNumber(storedData);
                    extractData(fromFleet, numContracts);
                    // rebuild current devices DATA with comparison with current device if any
                    Contract lastDevice = new Contract(storedData.getJSONObject("current_device"), numContracts);
                    this.selectedDevice = restoreCurrentContract(lastDevice);
                } else {
                    this.selectedDevice = null;
                }

                closeSession = false;
            } else {
                GtLog.i(DEBUG_TAG,
                        String.format("Appversion changed force logout (%d vs %d)", currentVer, storeAppVersion));
                // set logout cause app changed version
                lAppUpdate = true;
            }

        } catch (IOException e) {
            GtLog.printStackToLog(DEBUG_TAG, "Load Data", e);
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "Load Data", e);
        } finally {
            if (closeSession) {
                storeAppVersion = currentVer;
                storeAppVersionName = currentVerName;
                this.localLogged = false;
                this.authCookie = "";
                lToken = "";
                saveData();
            }
        }

    }

    public Date[] loadDateRange() {
        return this.historyDateArray;
    }

    /*
    START APPLICATION ACCESSES FUNCTIONS
     */

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        this.lAppVisible = false;
        this.localJSonDati = new JSONObject();

        this.mMessagesHandler = new MessagesHandler();
        // init local cache
        this.locationCache = new LinkedHashMap<String, ReverseGeocoder>(2000, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > 2000;
            }
        };

        // init the instance
        sInstance = this;

        TypefaceUtils.overrideFont(getApplicationContext(), "DEFAULT", "fonts/HelveticaNeue.ttf");
        TypefaceUtils.overrideFont(getApplicationContext(), "DEFAULT_BOLD", "fonts/HelveticaNeueBold.ttf");

        fontIconSL = Typeface.createFromAsset(getAssets(), "fonts/Simple-Line-Icons.ttf");
        fontIconAW = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        // register on application preference listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        loadData();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("prefs_type_map")) {
            setMapPreferencesChanged(true);
        }
    }

    public void saveBundle(String key, Bundle object) {
        this.lAppBundle.put(key, object);
    }

    public void saveData() {
        GtLog.i(DEBUG_TAG, String.format("Save data (AppVer: %d)", storeAppVersion));

        try {

            JSONObject jsonApp = new JSONObject();
            jsonApp.put("logged", this.localLogged);
            jsonApp.put("app_version", storeAppVersion);
            jsonApp.put("app_version_name", storeAppVersionName);
            jsonApp.put("gcm_token", this.lGCMToken);

            // store data only if its valid
            if (this.localLogged && selectedDevice != null) {
                JSONArray importFleets = new JSONArray();
                // local submited user name for the login form after an app update; the password is not stored
                jsonApp.put("user_name", lUsrStr);
                // local process data for all saving
                jsonApp.put("token", this.lToken);
                jsonApp.put("cookie", authCookie);
                // store current user details
                jsonApp.put("user_data", lUsr.exportData());
                // store current device data
                jsonApp.put("current_device", this.selectedDevice.exportData());
                // export all device/fleets
                for (Map.Entry<Integer, Fleet> item : fleetList.entrySet()) {
                    importFleets.put(item.getValue().exportData());
                }
                jsonApp.put("flotte", importFleets);
            } else {
                jsonApp.put("logged", false);
                jsonApp.put("token", "");
            }
            // write back data
            FileOutputStream fos = openFileOutput(APPLICATION_DATA_FILE, Context.MODE_PRIVATE);
            fos.write(jsonApp.toString().getBytes());
            fos.close();

        } catch (IOException e) {
            GtLog.printStackToLog(DEBUG_TAG, "Save Data", e);
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "Save Data", e);
        }
    }

    public void saveSessionCookie(String cookie) {
        this.authCookie = cookie;
    }

    /**
     * Reset visibyility
     *
     * @param lAppVisible
     */
    public void setAppVisible(boolean lAppVisible) {
        this.lAppVisible = lAppVisible;
    }

    public void setAuthToken(String val) {
        this.lToken = val;
    }

    public void setCallBack(MainActivity activity) {
        this.updateViewCallBack = activity;
    }

    /**
     * Set current contract to be used as active device in app
     *
     * @param alias contract code (should be valid)
     */
    public void setCurrentContract(String alias) {
        this.selectedDevice = getContractByCodper(alias);
    }

    public void setFleetRunning(boolean val) {
        this.setFleetRequest = val;
    }

    /**
     * Set the GCM token retrieve from gcm, used for update without logout user on
     * push server
     */
    public void setGCMToken(final String value) {
        GtLog.i(DEBUG_TAG, "Update Token!!");

        this.lGCMToken = value;
        getObserver().setUpdate(new UpdateData("MobilesUpdate"));
    }

    /**
     * Update the json resource and extract device
     *
     * @param value new extracted data
     */
    public void setJSDati(JSONObject value) {

        int numContracts;

        this.localJSonDati = value;
        // extract all data into fleet passing all contracts into them

        if (this.localJSonDati.has("flotte")) {
            try {
                // get only global number of devices
                numContracts = this.getContractsNumber(value);
                // extract this new data
                extractData(this.localJSonDati.getJSONArray("flotte"), numContracts);
            } catch (JSONException e) {
                GtLog.printStackToLog(DEBUG_TAG, "setJSDati", e);
            }
        } else {
            this.fleetList = new LinkedHashMap<>();
            this.selectedDevice = null;
        }

        // Use first contract as default after login, otherwise keep active Device
        if (this.isLoggedIn() && this.selectedDevice == null) {
            // use first contract available
            this.selectedDevice = this.getFirstContracts();
        } else if (this.isLoggedIn()) {
            // refresh all data on active
            this.selectedDevice = getContractByAlias(this.selectedDevice.getAlias());
            updateViewCallBack.updateMapData();
        }
    }

    /**
     * Set the new logged state
     */
    public void setLoggedState(boolean value) {
        this.localLogged = value;
    }

    public void setMapPreferencesChanged(boolean v) {
        this.mMapPrefsChanged = v;
    }

    public void setOptionRun(RequestResponse info) {
        String item = info.getCodper();
        Fleet fleet = this.getFleetByCodPer(item);
        if (fleet != null) {
            Contract cont = fleet.getContract(item);
            // update only contract option
            if (cont.updateOptionByCommand(info.getCommand())) {
                // update fleet with found contract
                fleet.updateContract(cont);
                // if current device is contract for update
                if (cont.isEquals(this.getCurrentContract())) {
                    GtLog.d(DEBUG_TAG, "Update Option Run - " + info.toString());
                    this.selectedDevice.updateOptionByCommand(info.getCommand());
                    // fire push message for update
                    UpdateData updData = new UpdateData("OptionChanged");
                    getObserver().setUpdate(updData);
                }
            }
        }
    }

    public void setPusherClose(String show) {
        GtLog.printMethodName(DEBUG_TAG);
        if (pusherClient != null && show.equals(pusherFocus)) {
            pusherClient.close();
        }
    }

    public void setPusherInit(String show) {
        GtLog.printMethodName(DEBUG_TAG);
        if (this.isLoggedIn()) {
            pusherFocus = show;
            if (pusherClient != null) {
                if (!pusherClient.isConnectedTo(getUserCodeId())) {
                    // A closed client may still be disconnecting and would then ignore connect;
                    // a new one connects at once.
                    pusherClient = new PusherClient(getUserCodeId());
                }
            } else {
                pusherClient = new PusherClient(getUserCodeId());
            }

        }
    }

    public void storeCredentials(String username, String password) {
        this.lUsrStr = username;
        this.lPwd = password;
    }

    public void storeDateRange(Date[] value) {
        this.historyDateArray = value;
    }

    public void updateCredits(String data) {
        try {
            JSONObject js = new JSONObject(data);
            if (this.lUsr.getCodUte().equals(js.getString("id"))) {
                this.lUsr.updateCredits(js.getInt("credits"));
                updateViewCallBack.updateDrawerData(0);
            }
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "updateCredits", e);
        }

    }

    /**
     * Update fleets list contained as JSON array
     *
     * @param jArray JSONArray
     */
    public void updateFleets(JSONArray jArray) {

        Fleet tmpFleet;
        JSONObject jObj;
        // find total devices in pool
        int total = 0;
        // reset list
        fleetList = new LinkedHashMap<>();

        try {
            total = getContractsNumber(jArray);
        } catch (Exception e) {
            GtLog.printStackToLog("ERROR", "updateFleets parse error:", e);
        }

        if (jArray.length() > 0) {
            // else add appropriate fleet
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    // extract single object
                    jObj = jArray.getJSONObject(i);
                    // update current fleet
                    tmpFleet = new Fleet(jObj, total);
                    if (tmpFleet.getNumberContracts() > 0) {
                        // add to list
                        fleetList.put(tmpFleet.getFleetId(), tmpFleet);
                    }
                } catch (JSONException e) {
                    GtLog.printStackToLog(DEBUG_TAG, "updateFleets parse error:", e);
                }
            }
        } else {
            // no update are will be available for this fleet
            this.selectedDevice = null;
        }

        // update username contracts global count
        this.lUsr.setContractsCount(total);
        // rebuild active device if exists
        this.selectedDevice = restoreCurrentContract(this.selectedDevice);

        if (isLoggedIn()) {
            updateViewCallBack.updateMapData();
        }
    }

    public void updateLiveData(String data) {

        long timeStart = System.currentTimeMillis();
        Contract curr;
        Fleet fleet;

        try {
            // create monitoring object (acccesible for all local values)
            LiveMonitor sensorData = new LiveMonitor(data);

            String codper = sensorData.getDeviceId();
            fleet = getFleetByCodPer(codper);
            if (fleet != null) {
                curr = fleet.getContract(codper);
                // update live data for this trackin unit
                curr.updateFromPusher(sensorData);
                // update into main fleet
                fleet.updateContract(curr);
                this.fleetList.put(fleet.getFleetId(), fleet);
                // are update forced on map position (by fleet receiving devices)
                if (curr.isEquals(this.getCurrentContract())) {
                    // force update on current iem data
                    this.selectedDevice.updateFromPusher(sensorData);
                    // update view
                    updateViewCallBack.updateMapData();
                }
            }
            float duration = (System.currentTimeMillis() - timeStart) / 1000f;
            GtLog.d(DEBUG_TAG, String.format("[%s]Update live data duration %.4f", codper, duration));
        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "updateLiveData", e);
        }
    }

    public void updateOption(String data) {
        Contract cont;
        Fleet fleet;
        int optionType;
        try {
            JSONObject options = new JSONObject(data);
            Integer cntId = options.getInt("contractId");

            fleet = getFleetByContractID(cntId);
            if (fleet != null) {
                optionType = options.getInt("type");
                cont = fleet.getContractById(cntId);
                ContractOptions opt = cont.getOptionByType(optionType);

                opt.updateData(options);
                cont.updateOption(opt);

                fleet.updateContract(cont);

                if (cont.isEquals(this.getCurrentContract())) {
                    // add option object to current contract
                    this.selectedDevice.updateOption(opt);
                    GtLog.d(DEBUG_TAG, "Update Contract Option - " + opt.toString());
                    // Optiondata have been updated
                    UpdateData optChanged = new UpdateData("OptionChanged");
                    getObserver().setUpdate(optChanged);
                }

            }

        } catch (JSONException e) {
            GtLog.printStackToLog(DEBUG_TAG, "updateOption", e);
        }
    }

    public void updateRequest(RequestContract data, boolean doNofity) {

        String codper = data.getCodPer();
        Fleet fleet = getFleetByCodPer(codper);
        if (fleet == null) {
            return;
        }
        Contract item = fleet.getContract(codper);
        item.updateRequest(data);

        fleet.updateContract(item);

        if (doNofity && item.isEquals(this.getCurrentContract())) {
            // if the update was made on current contract
            this.selectedDevice.updateRequest(data);
            // and also generate local notification
            String text = String.format(getResources().getString(R.string.cmd_notifcation_msg),
                    data.getCommandDescription(), item.getAlias(), data.getStatusDescription());
            Message pushMessage = new Message(data.getMessageType(), text, Message.MESSAGE_TIME_LONG);
            pushMessage.setAction("Show");
            getObserver().setMessage(pushMessage);

        }
    }

    public void updateRoute(LinkedHashMap<Integer, Route> values) {
        this.localRoute = values;
    }

    /**
     * Set detail value for route item id provided
     *
     * @param routeId id of the route (previosly added)
     * @param val     jsonarray data associated with the route
     */
    public void updateRouteDetails(Integer routeId, JSONArray val) {
        Route localElement = this.localRoute.get(routeId);
        if (localElement.setDetails(val)) {
            this.localRoute.put(routeId, localElement);
        } else {
            this.localRoute.remove(routeId);
        }
    }

    public void updateUser(User rawData) {
        this.lUsr = rawData;
    }

}
