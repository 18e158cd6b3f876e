/*
 * Turns a reverse-geocoding JSON response into one address line. getAddress either returns the
 * first result's ready-made formatted_address, or uses formatAddress to rebuild the text from that
 * result's address components in one of three styles. getStyleForDevice picks a style from screen
 * size and orientation. Every lookup passes position 0 to getJSONObjByPosition, so only the first
 * result is used.
 */
package it.lannora.gtsatsystem;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class ReverseGeocoder {
    public static final String DEBUG_TAG = "ReverseGeocoder";
    /**
     * GEOCODER keeps the service's own text when it is present. LONG adds the street number,
     * postal code and second-level area. SHORT gives only street, city and country.
     */
    public static final int STYLE_GEOCODER = 0;
    public static final int STYLE_LONG = 1;
    public static final int STYLE_SHORT = 2;

    private static final String TAG_FORMATED_ADDRESS = "formatted_address";
    private static final String TAG_RESULTS = "results";
    private static final String TAG_ADDRESS_COMP = "address_components";
    private static final String TAG_COMPONENTS_LONG_NAME = "long_name";
    private static final String TAG_COMPONENTS_TYPES = "types";
    private static final String TAG_COMPONENTS_SHORT_NAME = "short_name";
    // Geometry
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";

    /**
     * Slots in the component array built by formatAddress; the eight indexes match its length of
     * 8.
     */
    private static final int ID_ROUTE = 0;
    private static final int ID_STREET_NR = 1;
    private static final int ID_POSTAL_CODE = 2;
    private static final int ID_LOCALITY = 3;
    private static final int ID_ADMIN_3 = 4;
    private static final int ID_ADMIN_2 = 5;
    private static final int ID_ADMIN_1 = 6;
    private static final int ID_COUNTRY = 7;

    private static final String TAG_TYPES_ROUTE = "route";
    private static final String TAG_TYPES_STREET_NUMBER = "street_number";
    private static final String TAG_TYPES_POSTAL_CODE = "postal_code";
    private static final String TAG_TYPES_LOCALITY = "locality";
    private static final String TAG_TYPES_COUNTRY = "country";
    private static final String TAG_TYPES_ADMIN_AREA_1 = "administrative_area_level_1";
    private static final String TAG_TYPES_ADMIN_AREA_2 = "administrative_area_level_2";
    private static final String TAG_TYPES_ADMIN_AREA_3 = "administrative_area_level_3";



    private final JSONObject lData;

    public ReverseGeocoder( JSONObject data) {
        this.lData = data;
    }

    /**
     * Provo a formattare l'indirizzo come voglio io
     * @param formatType
     * @return
     */
    private String formatAddress(final int formatType) {
        String address1 = "";
        String address2 = "";

        JSONObject lResult = getJSONObjByPosition(0);
        if( lResult != null){
            JSONArray lAddress = Utility.getJsonArrayFromData(TAG_ADDRESS_COMP,lResult);
            // Every slot starts as "" so that missing components format as empty text and the
            // isEmpty checks never meet null.
            String[] lComponents = new String[8];
            for ( int j = 0; j< lComponents.length; j++ )
                lComponents[j] = "";
            for(int i =0 ; i< lAddress.length();i++) {
                JSONObject lJson = Utility.getJsonObjFromJArray(i,lAddress);
                String long_name = Utility.getStringFromData(TAG_COMPONENTS_LONG_NAME,lJson);
                String short_name =Utility.getStringFromData(TAG_COMPONENTS_SHORT_NAME,lJson);
                JSONArray types = Utility.getJsonArrayFromData(TAG_COMPONENTS_TYPES,lJson);
                // Only the first type of each component decides its slot. A later component of the
                // same type overwrites an earlier one.
                String type = Utility.getStringFromJsonArray(0,types);
                // The long name is preferred; the short name is used when the long one is empty.
                String tmp = long_name;
                if(long_name.isEmpty())
                    tmp = short_name;

                switch (type){
                    case TAG_TYPES_ROUTE:
                        // In the short style the route uses its short name even when a long one
                        // exists.
                        if( formatType == STYLE_SHORT)
                            tmp = short_name;
                        lComponents[ID_ROUTE] = tmp;
                        break;
                    case TAG_TYPES_STREET_NUMBER:
                        lComponents[ID_STREET_NR] = tmp;
                        break;
                    case TAG_TYPES_POSTAL_CODE:
                        lComponents[ID_POSTAL_CODE] = tmp;
                        break;
                    case TAG_TYPES_LOCALITY:
                        lComponents[ID_LOCALITY] = tmp;
                        break;
                    case TAG_TYPES_ADMIN_AREA_1:
                        lComponents[ID_ADMIN_1] = tmp;
                        break;
                    case TAG_TYPES_ADMIN_AREA_2:
                        // The two lower administrative levels always store the short name.
                        lComponents[ID_ADMIN_2] = short_name;
                        break;
                    case TAG_TYPES_ADMIN_AREA_3:
                        lComponents[ID_ADMIN_3] = short_name;
                        break;
                    case TAG_TYPES_COUNTRY:
                        lComponents[ID_COUNTRY] = tmp;
                        break;
                }
            }

            // Without a locality, getCity supplies the city by falling back from the narrowest
            // administrative area to the country.
            String cityName = (lComponents[ID_LOCALITY].isEmpty()) ?
                    getCity(lComponents) : lComponents[ID_LOCALITY];

            if (formatType == STYLE_GEOCODER || formatType == STYLE_LONG) {
                // Example in the long style: route "Main St", number "10", postal code "12345",
                // locality "Springfield", area 2 "SP" and country "Land" give "Main St, 10, 12345
                // Springfield SP, Land". With no number, the first part is just "Main St".
                address1 = String.format("%s, %s", lComponents[ID_ROUTE], lComponents[ID_STREET_NR]);
                if (lComponents[ID_STREET_NR].isEmpty())
                    address1 = String.format("%s", lComponents[ID_ROUTE]);
                address2 = String.format("%s %s %s, %s",lComponents[ID_POSTAL_CODE],
                        cityName,
                        lComponents[ID_ADMIN_2],
                        lComponents[ID_COUNTRY]);
            } else if (formatType == STYLE_SHORT) {
                // The same data in the short style gives "Main St, Springfield, Land".
                address1 = String.format("%s", lComponents[ID_ROUTE]);
                address2 = String.format("%s, %s",cityName, lComponents[ID_COUNTRY]);
            }
        }
        // With no results, or with a style other than the three, both parts stay empty and the
        // result is ", ".
        return String.format("%s, %s", address1,address2);
    }

    private String getCity(String[] lComponents) {
        String adminArea3 = lComponents[ID_ADMIN_3];
        String adminArea2 = lComponents[ID_ADMIN_2];
        String adminArea1 = lComponents[ID_ADMIN_1];
        String country = lComponents[ID_COUNTRY];
        if (!adminArea3.isEmpty() ) {
            return adminArea3;
        } else if (!adminArea2.isEmpty()) {
            return adminArea2;
        } else if (!adminArea1.isEmpty()) {
            return adminArea1;
        } else {
            return country;
        }
    }


    /**
     * Prende un oggetto specifico all'interno della risposta ad esempio il primo indirizzo
     * @param pos
     * @return
     */
    private JSONObject getJSONObjByPosition(final int pos) {
        JSONObject data = null;
        JSONArray lResults = Utility.getJsonArrayFromData(TAG_RESULTS,lData);
        // An empty results array returns null, which formatAddress and isFormattedAddress test
        // for.
        if(lResults.length() > 0)
            data = Utility.getJsonObjFromJArray(pos, lResults);
        return data;
    }

    public static String getLocationKey(final double latitude, final double longitude) {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale. For
        // example, 45.1234567 and 9.5 give "45.123457-9.500000".
        return String.format(Locale.ENGLISH, "%.6f-%.6f", latitude, longitude);
    }

    /**
     * Determina lo stile di formattazione del indirizzo sulla base dello stile
     * del device
     *
     * @return
     */
    public static int getStyleForDevice(){
        int tmp = STYLE_LONG;
        Resources res = ApplicationController.getInstance().getResources();
        Configuration config = res.getConfiguration();
        int landscape = Configuration.ORIENTATION_LANDSCAPE;
        int orientation = config.orientation;
        // The mask isolates the size class. The size constants rise from small to extra large, so
        // >= LARGE covers both large and extra large screens.
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        final int large = Configuration.SCREENLAYOUT_SIZE_LARGE ;

        // Resulting choice: large screens get GEOCODER in landscape and LONG in portrait; smaller
        // screens get SHORT in portrait and LONG in landscape.
        if( (screenSize >= large)) {
            if (orientation == landscape) {
                tmp = STYLE_GEOCODER;
            }
        }else{
            if( orientation != landscape){
                tmp = STYLE_SHORT;
            }
        }

        return tmp;
    }



    /**
     * Vero se il primo risultato contiene l'indirizzo già formattato
     * @return
     */
    private boolean isFormattedAddress(){
        boolean result = false;
        JSONObject lResult = getJSONObjByPosition(0);
        if( lResult != null &&  lResult.has(TAG_FORMATED_ADDRESS)) {
            result = true;
        }
        return result;
    }
    /**
     * Prende la stringa dai valori ottenuti e formato fedele al GC o formattato su richiesta
     *
     * @param formatType come voglio che compare il testo più o meno lungo
     * @return
     */
    public String getAddress(final int formatType) {
        // The service's text is used only for the geocoder style. The other styles, and a first
        // result without formatted_address, fall back to formatAddress.
        if( formatType == STYLE_GEOCODER && isFormattedAddress()) {
            JSONObject lResult = getJSONObjByPosition(0);
            return Utility.getStringFromData(TAG_FORMATED_ADDRESS, lResult);
        }else
            return formatAddress(formatType);
    }

    public double getLatitude() {
        // Latitude and longitude are read from the top level of the wrapped JSON, not from a
        // result entry.
        return Utility.getDoubleFromData(TAG_LAT,lData);
    }

    public double getLongitude() {
        return Utility.getDoubleFromData(TAG_LNG,lData);
    }


}
