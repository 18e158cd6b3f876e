package it.lannora.gtsatsystem;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the current contract's vehicle as a single marker and can also show the user's position
 * and distance. It listens for application updates as an Observer and for GPSTracker position
 * callbacks.
 */
public class MapGoogleFragment extends Fragment implements Observer, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GPSTracker.GPSAction, FragmentCompat.OnRequestPermissionsResultCallback {
    // File, Classe e Categorie
    private static final String DEBUG_TAG = "MapGoogleFragment";
    // ----------------------------------------
    // Map Fields
    // ----------------------------------------
    private static final double DISTACE_THRESHOLD_FIT = 10;       // General distace for fit map
    private static final double MAP_PADDING = 0.0009;        // General padding
    /**
     * The zoom buttons change the level only while the result stays strictly inside 0..20. For
     * example, at 19 a zoom in gives 20, which is not below 20, so the level stays 19.
     */
    private static final float ZOOM_LEVEL_MIN = 0;                // Minimum zoom
    private static final float ZOOM_LEVEL_MAX = 20;               // Maximum zoom

    @SuppressWarnings("FieldCanBeLocal") // Permette di leggere lo stato anche se segnalato come non riferito
    private static final String TAG_CURRENT_MAP_ZOOM = "CURRENT_ZOOM_LEVEL";
    @SuppressWarnings("FieldCanBeLocal") // Permette di leggere il tipo di mappa
    private static final String TAG_CURRENT_TYPE_MAP = "CURRENT_TYPE_MAP";
    @SuppressWarnings("FieldCanBeLocal") // Permette di leggere lo stato dell'utente
    private static final String TAG_SHOW_USER = "SHOWUSER_STATE";

    // ----------------------------------------
    // Google Analytics Fields
    // ----------------------------------------
    private Tracker mTracker;                               // Istanza di Google Analitics
    private GPSTracker lLocationManager;
    // ----------------------------------------
    // Gestione permessi Android
    // ----------------------------------------
    private static final int REQUEST_FINE_LOCATION = 998;
    /**
     * The limit is in metres, because it is compared with Location.distanceBetween output. Up to
     * 5000 m the distance label is shown in metres, and only then does centring fit both points.
     */
    private static final int DEVICE_MAX_DISTACE = 5000;
    // ----------------------------------------
    // User Interface Fields
    // ----------------------------------------
    private Button toggleMap;
    private Button showUserPosition;
    private LinearLayout connectionLayout;
    private TextView speedIcon;
    private TextView speedView;
    private TextView addressView;
    private TextView gpsDate;
    private TextView userDistance;
    private MapView mMapView;

    // ----------------------------------------
    // Data Fields
    // ----------------------------------------
    private ApplicationController application;        // Istanza globale dele dati
    private GoogleMap gMap;
    private float lCurrentZoom = 18;                    // Livello di zoom corrente
    /**
     * Holds one of the three keys that setLayoutMap knows. Any other value takes the default
     * branch there, which is terrain.
     */
    private String typeMap = "getronic.c63040b5";        // Tipologia di mappa [Street, Outdoor, Aria]
    private Marker markerDevice;
    private boolean userIsShowed = false;


    /**
     * Adatta la visualizzazione della mappa per mostrare l'intero percorso dalla posizione
     * dell'utente al veicolo.
     */
    private void fitMap() {
        // With no user fix, the camera is left as it is.
        Location lLocation = lLocationManager.getLocation();
        if(lLocation == null)
            return;

        double uLatitude = lLocation.getLatitude();
        double uLongitude = lLocation.getLongitude();
        LatLng userLatLng = new LatLng(uLatitude, uLongitude);//utente
        LatLng vLatLng = markerDevice.getPosition();//veicolo

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(userLatLng);
        builder.include(vLatLng);
        LatLngBounds bounds = builder.build();
        // The 100 is the padding in pixels kept between the bounds and the map edges.
        gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        lCurrentZoom = gMap.getCameraPosition().zoom;
    }


    /**
     * Calcola e restituisce la distanza tra due punti
     * @param sourceLatLng Mappa punti
     * @param destinationLatLng Mappa punti
     * @return Ritorna la distanza tra i due punti
     */
    private double getDistance(LatLng sourceLatLng, LatLng destinationLatLng) {
        // distanceBetween writes the metres into result[0]. It adds bearings only when the array
        // is longer, so one slot is enough.
        float[] result = new float[1];
        Location.distanceBetween(sourceLatLng.latitude, sourceLatLng.longitude, destinationLatLng.latitude, destinationLatLng.longitude, result);
        return result[0];
    }

    /**
     * Centra la mappa sulla posizione indicate ai livelli di zoom correnti.
     * @param position LatLng con le coordinate della posizione.
     */
    private void moveMap(LatLng position) {
        if (gMap == null)
            return;

        // The stored zoom is reused, so centring never changes the zoom level.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .zoom(lCurrentZoom)
                .build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    /**
     * Invia una statistica su Google Analytics.
     * @param lButtonClick Stringa contenete l'azione
     */
    private void sendGA(String lButtonClick){
        String lLabel = String.format("%s - %s.",DEBUG_TAG, lButtonClick);
        // Invia l'evento del click al pulsante di centramento al traccamento dell'applicazione
        mTracker.send(
                new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_category_evt_press_button))
                        .setAction(lLabel)
                        .build()
        );
    }

    /**
     * Crea l'icona che andra inserita su mappa in base al tipo di tipo di veicolo.
     * @param pathType tipo del veicolo
     * @param color Colore della flotta
     * @return Icona appropriata
     */
    private BitmapDescriptor setIconMarker(String pathType,String color){
        int resId;
        try {
            // The drawable name is built from the fleet colour and the vehicle type. For example,
            // "red" and "car" look up R.drawable.ic_red_car.
            String riIdName = "ic_" + color + "_" + pathType;
            Field ri = R.drawable.class.getField(riIdName);
            // Passing null works because R fields are static.
            resId = ri.getInt(null);
        } catch(Exception lExc){
            GtLog.printStackToLog(DEBUG_TAG, "Search drawable: ", lExc);
            // Any lookup failure falls back to ic_selected, so an unknown colour or type still
            // gets a marker.
            resId = R.drawable.ic_selected; // default fallback
        }
        return BitmapDescriptorFactory.fromResource(resId);
    }

    /**
     * Aggiorna il pulsante di cambio mappa e il tipo di mappa visualizzato.
     * @param newMapType Nuovo tipo di mappa da mostrare
     */
    private void setLayoutMap(String newMapType){
        int mapType;
        // The button text set in each branch is the label for the toggle. The hybrid map uses
        // button_text colours for the overlay texts, and the other two use text_dark.
        switch(newMapType) {
            case "getronic.c63040b5":
                toggleMap.setText(getResources().getString(R.string.str_ic_sat));
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                speedIcon.setTextColor(getResources().getColor(R.color.text_dark));
                speedView.setTextColor(getResources().getColor(R.color.text_dark));
                gpsDate.setTextColor(getResources().getColor(R.color.text_dark));
                break;
            case "getronic.map-52xfhiff":
                toggleMap.setText(getResources().getString(R.string.str_ic_outdoor));
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                speedIcon.setTextColor(getResources().getColor(R.color.button_text));
                speedView.setTextColor(getResources().getColor(R.color.button_text));
                gpsDate.setTextColor(getResources().getColor(R.color.button_text));
                break;
            default:
                toggleMap.setText(getResources().getString(R.string.str_ic_street));
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
                speedIcon.setTextColor(getResources().getColor(R.color.text_dark));
                speedView.setTextColor(getResources().getColor(R.color.text_dark));
                gpsDate.setTextColor(getResources().getColor(R.color.text_dark));
                break;
        }
        // The key is stored even when the map is not ready, so onMapReady can apply it later.
        typeMap = newMapType; // aggiorna il tipo di mappa
        if(gMap!=null)
            gMap.setMapType(mapType);
    }

    /**
     * Aggiorna il colore di sfondo del pulsante delle funzioni della posizione
     * dell'utente.
     */
    @SuppressWarnings("deprecation")
    private void setUserButtonBackground() {
        // setBackground needs API 16, so older devices use the deprecated call.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            if(userIsShowed){
                showUserPosition.setBackgroundDrawable(getResources().getDrawable( R.drawable.circle_button));
            } else {
                showUserPosition.setBackgroundDrawable(getResources().getDrawable( R.drawable.circle_button_disabled));
            }
        } else {
            if(userIsShowed){
                showUserPosition.setBackground(ContextCompat.getDrawable( getActivity(), R.drawable.circle_button));
            } else {
                showUserPosition.setBackground(ContextCompat.getDrawable( getActivity(), R.drawable.circle_button_disabled));
            }
        }
    }


    /**
     * Imposta lo stato per la modalita ricerca posizione dell'utente
     * @param checked Indica se il tracciamento sulla posizione utente e on(true) o off(false).
     */
    private void setUserLocationEnabled(boolean checked) {

        // Without a map nothing changes, including userIsShowed.
        if(gMap==null)
            return;

        if(!checked){
            userIsShowed = false;
            userDistance.setVisibility(View.INVISIBLE);
            if( lLocationManager!=null) {
                lLocationManager.stopUsingGPS();
            }
        } else {
            // Se location non presente
            if( lLocationManager==null)
                return;
            Location lLocation = lLocationManager.getLocation();
            // The method gives up only when no provider is available and there is no last fix.
            // Either one is enough to go on.
            if (!lLocationManager.canGetLocation() && lLocation == null) {
                lLocationManager.showSettingsAlert();
                return;
            }
            userIsShowed = true;
            userDistance.setVisibility(View.VISIBLE);
        }

        // The flag is set first, so the map layer, the button colour and the distance label all
        // follow the same state.
        gMap.setMyLocationEnabled(userIsShowed);
        setUserButtonBackground();

        updateUserLocation();
    }


    /**
     * Imposta il livello di zoom della mappa.
     * @param newZoomLevel Valore del nuovo livello di zoom della mappa
     */
    private void setZoom(float newZoomLevel){
        if(gMap==null)
            return;
        gMap.animateCamera(CameraUpdateFactory.zoomTo(newZoomLevel));
    }


    /**
     * Aggiorna l'indirizzo corrente del veicolo su mappa.
     * @param latitude latitudune del veicolo
     * @param longitude longitudune del veicolo
     */
    private void updateAddress(double latitude, double longitude) {
        // Aggiorna indirizzo in cui e il veicolo
        addressView.setText( application.getAddressFromGeocoder(latitude, longitude, ReverseGeocoder.getStyleForDevice()));
    }

    /**
     * Aggiorna l'ultima data gps inviata dal dispositivo.
     * @param currentContract Dati del contratto
     */
    private void updateLastGPSDate(Contract currentContract) {
        gpsDate.setText(currentContract.getLastGPSDate(true));
    }


    /**
     * Aggiorna la mappa con i dati correnti del contratto.
     */
    private void updateMap() {
        GtLog.printMethodName(DEBUG_TAG);
        // Dati dell'applicazione
        if(application==null)
            return;

        // Dati del contratto
        Contract currentContract = application.getCurrentContract();
        if(currentContract==null)
            return;

        // Coordinate veicolo
        LatLng currentPosition = new LatLng(currentContract.getLatitude(),currentContract.getLongitude());

        // Parametri del contratto
        String deviceType = currentContract.getVehicleTypeString();
        String deviceDescription = currentContract.getAlias();
        String currentCodPer = currentContract.getCodPer();
        // Prendo il flotta a cui il contratto appartiene
        String deviceColor = application.getFleetByAlias(deviceDescription).getColor();


        // The camera moves only for a new marker, a change of device, or a move beyond the
        // threshold.
        boolean fitMapRequired = false;

        if(gMap == null)
            return;

        // Carico il veicolo su Google Map
        if(markerDevice == null){
            markerDevice = gMap.addMarker(new MarkerOptions()
                    .position(currentPosition)
                    .title(deviceDescription) // nome del dispositivo
                    .snippet(currentCodPer) // codice periferica
                    .icon(setIconMarker(deviceType,deviceColor)));
            fitMapRequired = true;
        } else {
            // Cambio periferica
            if(!markerDevice.getSnippet().equals(currentCodPer)){
                // The default zoom is restored, so a new vehicle is not shown at the previous
                // device's zoom.
                lCurrentZoom = 18;
                markerDevice.hideInfoWindow();
                markerDevice.setTitle(deviceDescription); // nome del dispositivo
                markerDevice.setSnippet(currentCodPer); // codice periferica
                markerDevice.setIcon(setIconMarker(deviceType,deviceColor));
                fitMapRequired = true;
            } else {
                // Aggiorna la mappa solo se lo spostamento supera la soglia
                Double currentDistance = getDistance( markerDevice.getPosition() , currentPosition);
                // The threshold is in metres. A move of 10 m or less only shifts the marker and
                // leaves the camera in place.
                if(currentDistance > DISTACE_THRESHOLD_FIT)
                    fitMapRequired = true;
            }
            // The position is set after the comparison, so the distance is measured from the old
            // position.
            markerDevice.setPosition(currentPosition);
        }
        // Aggiornamento valori Utente
        updateAddress(currentPosition.latitude, currentPosition.longitude);
        updateSpeed(currentContract);
        updateLastGPSDate(currentContract);
        // Aggiornamento visualizzazione mappa
        if(fitMapRequired){
            // updateUserLocation runs first, so the distance label is refreshed even when the map
            // only centres on the vehicle. The fit needs user display, a fix and 5000 m or less.
            if(updateUserLocation() && userIsShowed)
                fitMap();
            else
                moveMap(markerDevice.getPosition());
        }
    }


    /**
     * Visualizza l'attuale velocita del veicolo se si trova in moto.
     * @param currentContract Dati del contratto
     */
    private void updateSpeed(Contract currentContract) {
        boolean currenStatus = currentContract.isConnected();

        if(connectionLayout==null)
            return;

        Context context = application.getBaseContext();
        int newBackGroundDrawable = R.drawable.shape_rounded_trasparent_light;
        // The background is green while connected and light otherwise.
        if (currenStatus)
            newBackGroundDrawable = R.drawable.shape_rounded_trasparent_green;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            connectionLayout.setBackgroundDrawable(getResources().getDrawable(newBackGroundDrawable));
        } else {
            connectionLayout.setBackground(ContextCompat.getDrawable( context, newBackGroundDrawable ));
        }
        speedView.setText(currentContract.getSpeedAndAltitude());
    }

    /**
     * Aggiorna la posizione dell'utente sulla mappa.
     */
    private boolean updateUserLocation(){
        // When it returns false, the distance label keeps its last text.
        if(!userIsShowed)
            return false;
        Location lLocation = lLocationManager.getLocation();
        // Without a vehicle marker (no current contract) there is no distance to show.
        if(lLocation == null || markerDevice == null)
            return false;
        // siamo sicuri che non sia null
        double uLatitude = lLocation.getLatitude();
        double uLongitude = lLocation.getLongitude();
        // Posizione corrente dell'utente
        LatLng uPosition = new LatLng(uLatitude,uLongitude);
        Double currDistance = getDistance(uPosition, markerDevice.getPosition());
        // For example, 7350 m gives 7.35 for the Km text. At 4200 m the text is replaced by "4200
        // m" through getHumanInteger.
        Double currDistanceKm = currDistance/1000;
        String currDistanceTXT = String.format("%s Km",Utility.getHumanFloat(currDistanceKm));
        // Exactly 5000 m still counts as near and is shown in metres.
        boolean visibleMsg = (currDistance <= DEVICE_MAX_DISTACE);
        if(visibleMsg)
            currDistanceTXT = String.format("%s m",Utility.getHumanInteger(currDistance.intValue()));
        userDistance.setText(currDistanceTXT);
        return visibleMsg;
    }

    /**
     * Below API 23 the permission is granted at install time, so this returns true. On API 23 and
     * above, a missing grant starts a request and returns false. The answer arrives in
     * onRequestPermissionsResult with REQUEST_FINE_LOCATION.
     */
    public boolean checkLocationaPermission(){
        int permissionCheck = PackageManager.PERMISSION_GRANTED;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionCheck!=PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION); // Nella risposta il codice di risposta sara uguale a quello di Request
            }
        }
        return(permissionCheck==PackageManager.PERMISSION_GRANTED);
    }


    // ----------------------------------------
    // Activity Methods implementati
    // ----------------------------------------
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle kept by the application under DEBUG_TAG is filled in onPause and in
        // onSaveInstanceState.
        Bundle savedState = application.getBundle(DEBUG_TAG);
        if(!savedState.isEmpty()){
            typeMap = savedState.getString(TAG_CURRENT_TYPE_MAP);
            lCurrentZoom = savedState.getFloat(TAG_CURRENT_MAP_ZOOM,18);
            userIsShowed = savedState.getBoolean(TAG_SHOW_USER);
        }
    }

    // ----------------------------------------
    // Oggetto Fragment
    // ----------------------------------------
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Prendo l'Application Context
        application = ApplicationController.getInstance();
        // The tracker is created with the first activity only. The callback is set again on every
        // attach.
        if( lLocationManager == null )
            lLocationManager = new GPSTracker(activity);
        lLocationManager.setCallBack(this);
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures update the stored zoom. Camera moves made by this class leave it
        // unchanged.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            if(lCurrentZoom != gMap.getCameraPosition().zoom) {
                CameraPosition cameraPositionCurrent = gMap.getCameraPosition();
                lCurrentZoom = cameraPositionCurrent.zoom;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Gestione Google Analytics
        super.onCreate(savedInstanceState);
        // Ottieni il tracker di Google Analytics.
        // Utilizza il Tracker per inviare eventi e le viste al tracking con Google Analytics
        mTracker = application.getDefaultTracker();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        GtLog.printMethodName(DEBUG_TAG);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gmap, container, false);
        // Sostituzione delle icone con elementi di testo
        addressView = (TextView) view.findViewById(R.id.lastLocation);
        connectionLayout = (LinearLayout) view.findViewById(R.id.viewSpeed);
        speedView = (TextView) view.findViewById(R.id.valueSpeed);
        speedIcon = (TextView) view.findViewById(R.id.iconSpeed);
        userDistance = (TextView) view.findViewById(R.id.userDistance);
        gpsDate = (TextView) view.findViewById(R.id.lastLocationDate);

        Button centerMap = (Button) view.findViewById(R.id.center_loc);
        showUserPosition = (Button) view.findViewById(R.id.show_position);
        toggleMap = (Button) view.findViewById(R.id.switch_map);
        Button zoomInMap = (Button) view.findViewById(R.id.zoom_in);
        Button zoomOutMap = (Button) view.findViewById(R.id.zoom_out);

        // Font delle icone
        centerMap.setTypeface(application.fontIconSL);
        toggleMap.setTypeface(application.fontIconSL);
        zoomInMap.setTypeface(application.fontIconSL);
        zoomOutMap.setTypeface(application.fontIconSL);
        showUserPosition.setTypeface(application.fontIconSL);
        // Font delle icone di testo
        TextView dest = (TextView) view.findViewById(R.id.iconLocation);
        dest.setTypeface(application.fontIconSL);
        dest = (TextView) view.findViewById(R.id.iconSpeed);
        dest.setTypeface(application.fontIconSL);

        // Imposto il layout in base alla tipologia salvata
        setUserButtonBackground();
        // This applies the type held before the saved state is read below. onMapReady applies it
        // again with the final value.
        setLayoutMap(typeMap);

        // Imposto il livello di zoom salvato
        float savedZoomLevel = 18; // default
        // Prova a leggere dal Salvataggio dell'Activity
        if(savedInstanceState != null){
            typeMap = savedInstanceState.getString(TAG_CURRENT_TYPE_MAP);
            savedZoomLevel = savedInstanceState.getFloat(TAG_CURRENT_MAP_ZOOM,18);
            userIsShowed = savedInstanceState.getBoolean(TAG_SHOW_USER);
        } else {
            {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());
                // The change flag is cleared because the preference has just been read, so
                // onResume does not apply it again.
                typeMap = sharedPref.getString("prefs_type_map", "getronic.c63040b5");
                // Reset delle modifiche sulla mappa
                application.setMapPreferencesChanged(false);
            }
            // Leggeremo dal bundle solo se non siamo nel caso della prima visualizzazione
            Bundle mapBundle = application.getBundle(DEBUG_TAG);
            if (!mapBundle.isEmpty()) {
                typeMap = mapBundle.getString(TAG_CURRENT_TYPE_MAP);
                savedZoomLevel = mapBundle.getFloat(TAG_CURRENT_MAP_ZOOM, 18);
                userIsShowed = mapBundle.getBoolean(TAG_SHOW_USER);
            }
        }
        // Se abbiamo l'oggetto gMap non dovremo impostare il livello di zoom
        if(gMap==null)
            lCurrentZoom = savedZoomLevel;

        // Google Map
        // A MapView of an earlier view of this fragment is destroyed before the new one replaces it.
        if(mMapView != null)
            mMapView.onDestroy();
        mMapView = (MapView) view.findViewById(R.id.gmap);
        // MapView needs the lifecycle calls forwarded. onResume is called here and again in the
        // fragment's onResume.
        mMapView.onCreate(savedInstanceState); // Create Maps View
        mMapView.onResume();
        try{
            //Chiama l'inizializzatore Maps a SDK non ancora inizializzato
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception ex){
            GtLog.printStackToLog(DEBUG_TAG,"Init GMap",ex);
        }
        // Attach callback for update Map on Ready
        mMapView.getMapAsync(this);

        /**
         * ************************************
         * Impostazione delle azioni dei pulsanti
         * ************************************
         */

        centerMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before onMapReady, or while no vehicle marker exists, are ignored.
                if(gMap==null || markerDevice==null)
                    return;
                sendGA("Center MAP");
                if(userIsShowed && updateUserLocation())
                    fitMap();
                else {
                    moveMap(markerDevice.getPosition()); // Il centramento avviene rispetto al veicolo
                }
            }
        });

        zoomOutMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGA("Zoom Out");
                if(lCurrentZoom - 1 > ZOOM_LEVEL_MIN)
                    lCurrentZoom -= 1;
                setZoom(lCurrentZoom);
            }
        });

        zoomInMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendGA("Zoom In");
                if(lCurrentZoom+1 < ZOOM_LEVEL_MAX )
                    lCurrentZoom += 1;
                setZoom(lCurrentZoom);

            }
        });

        toggleMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle cycles hybrid → the third key (terrain) → the default key (normal) →
                // hybrid. The GA labels are sent as written.
                switch(typeMap) {
                    case "getronic.map-52xfhiff":
                        sendGA("Set map type Outdoor");
                        setLayoutMap("getronic.o542djhg");
                        break;
                    case "getronic.o542djhg":
                        sendGA("Set map type Street");
                        setLayoutMap("getronic.c63040b5");
                        break;
                    default:
                        sendGA("Set map type Satelite");
                        setLayoutMap("getronic.map-52xfhiff");
                        break;
                }
                updateMap();
            }
        });

        showUserPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View view) {
                if(userIsShowed){
                    sendGA("Disable user position");
                } else{
                    // When the permission is not yet granted, enabling goes on in
                    // onRequestPermissionsResult.
                    if(!checkLocationaPermission())
                        return;
                    sendGA("Enable user position");
                }
                // Called with the opposite of the current state. On enable, the flag stays false
                // if the map or the location is not available.
                setUserLocationEnabled(!userIsShowed);
            }
        });

        // Registered each time the view is created and removed in onDestroy.
        application.getObserver().addObserver(this);
        return view;

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        mMapView.onDestroy();

        application.getObserver().deleteObserver(this);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Removes the markers and other overlays drawn on the map when the view goes. The map
        // and its marker go with it, so the new view's map gets a new vehicle marker.
        if(gMap != null)
            gMap.clear();
        gMap = null;
        markerDevice = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The earlier calls to setLayoutMap, setZoom and updateMap returned early or skipped the
        // map while gMap was null. So they are repeated below.
        GtLog.i(DEBUG_TAG, "OnMapReady");

        gMap = googleMap;
        // ###################################
        // Impostazioni Tracking Position User
        // ###################################
        // Disabilito la toolbar di google
        gMap.getUiSettings().setMapToolbarEnabled(false);
        // Disabilito il bottone standard della posizione
        gMap.getUiSettings().setMyLocationButtonEnabled(false); // Use Custom
        // Update Observer for zoom controlling
        gMap.setOnCameraMoveStartedListener(this);

        setLayoutMap(typeMap);
        // Adapt zoom
        setZoom(lCurrentZoom);
        // Update Map Marker
        updateMap();

    }

    @Override
    public void onPause(){
        super.onPause();
        // Pause the map
        mMapView.onPause();
        // Disable sensor and user show
        if(gMap!=null) {
            // Disable
            if(userIsShowed) {
                gMap.setMyLocationEnabled(false);
                if (lLocationManager != null)
                    lLocationManager.stopUsingGPS();
            }
        }
        // Save the current state of the map
        Bundle mapBundle = new Bundle();
        mapBundle.putBoolean(TAG_SHOW_USER,userIsShowed);
        mapBundle.putString(TAG_CURRENT_TYPE_MAP, typeMap );
        mapBundle.putFloat(TAG_CURRENT_MAP_ZOOM, lCurrentZoom);
        // Saved in the application, so the state is still there when the fragment is recreated
        // without instance state.
        application.saveBundle(DEBUG_TAG, mapBundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_FINE_LOCATION){
            // An empty grantResults means the request was cancelled, which is treated as a denial.
            boolean isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if(isGranted){
                setUserLocationEnabled(true);
            } else {
                // Reset del pulsante di attivazione della posizione utente
                setUserLocationEnabled(false);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Obtain the shared Tracker instance
        mTracker.setScreenName(DEBUG_TAG);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // On Resume the map
        mMapView.onResume();

        // Controlla se sono cambiate le impostazioni sul tipo di mappa
        if(application.isMapPreferencesChanged()){
            application.setMapPreferencesChanged(false);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(application.getBaseContext());
            String prefMapType = sharedPref.getString("prefs_type_map", "getronic.c63040b5");
            setLayoutMap(prefMapType);
            updateMap();
        }
        if(gMap!=null){
            if(userIsShowed){
                // ###################################
                // Impostazioni Tracking Position User
                // ###################################
                gMap.setMyLocationEnabled(true);
                if(lLocationManager!=null)
                    lLocationManager.getLocation();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        GtLog.printMethodName(DEBUG_TAG);
        // Set user is show on Outside - leave
        outState.putBoolean(TAG_SHOW_USER,userIsShowed);
        // Set map type on Outside - leave
        outState.putString(TAG_CURRENT_TYPE_MAP, typeMap );
        // Set zoom on Outside - leave
        outState.putFloat(TAG_CURRENT_MAP_ZOOM, lCurrentZoom);
        // Set application - pause
        application.saveBundle(DEBUG_TAG, outState);
    }

    // ----------------------------------------
    // Interfacce Implementate
    // ----------------------------------------
    @Override
    public void update(Observable observable, Object data){
        // Data that is not UpdateData, and any action not listed, is ignored.
        if(data instanceof UpdateData){
            // Get Action
            String lAction = ((UpdateData)data).getType();
            switch(lAction){
                // Only the address and GPS date texts change. The marker is left as it is.
                case "LocationAddress":
                    Contract currentContract = application.getCurrentContract();
                    updateAddress(currentContract.getLatitude(),currentContract.getLongitude());
                    updateLastGPSDate(currentContract);
                    break;
                case "FleetUpdate":
                    updateMap();
                    break;
            }
        }
    }

    @SuppressWarnings("unused")
    public void updateMapData(){
        updateMap();
    }

    @Override
    public void updatePosition(Location location) {
        // The Location argument is not used. The fix is read again from the tracker.
        updateUserLocation();
    }
}
