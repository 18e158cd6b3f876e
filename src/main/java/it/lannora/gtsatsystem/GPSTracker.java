/*
 * Gets the device position from the Android LocationManager and keeps the latest fix in its
 * fields. getLocation checks the providers, registers this object for updates and reads a last
 * known location: first from the network provider, then from GPS only if the network gave nothing.
 * Later fixes arrive in onLocationChanged, which replaces the stored location and forwards it to
 * an optional GPSAction callback. stopUsingGPS unregisters all updates. The class is built
 * directly with a Context rather than started as a service.
 */
package it.lannora.gtsatsystem;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

/**
 * The "Registered" lint check, which flags services missing from the manifest, is suppressed. The
 * class is used as a plain object built through its constructor.
 */
@SuppressLint("Registered")
public class GPSTracker extends Service implements LocationListener {

    public static final String DEBUG_TAG = "GPSTracker";
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 10000; // 10 seconds
    // Flag for GPS status
    boolean isGPSEnabled = false;
    // Flag for network status
    boolean isNetworkEnabled = false;
    // Flag for location availability
    boolean canGetLocation = false;
    Location location; // Location
    double latitude; // Latitude
    double longitude; // Longitude
    private Context mContext;
    protected LocationManager locationManager; // Declaring a Location Manager
    private GPSAction gpsCallBack;

    /**
     * Reads provider status only. No updates are requested until getLocation is called.
     */
    public GPSTracker(Context pContext) {
        this.mContext = pContext;
        locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        GtLog.i(DEBUG_TAG, "GPSTracker create");
    }

    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Returns the cached value, or 0.0 if no fix has ever been seen.
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    public Location getLocation() {

        try {

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, the field location is left as it was, so a fix from an
            // earlier call can still be returned.
            if (!(isGPSEnabled) && !(isNetworkEnabled)) {
                canGetLocation = false;
                GtLog.d(DEBUG_TAG, "no network provider is enabled");
            } else {
                canGetLocation = true;
                // First get location from Network Provider
                GtLog.d(DEBUG_TAG, "First get location from Network Provider");
                try {
                    if (isNetworkEnabled) {
                        // Updates come no more often than every 10 s and only after at least 10 m
                        // of movement.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                this
                        );
                        GtLog.d(DEBUG_TAG, "Network!");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                    // If GPS enabled, get latitude/longitude using GPS Services
                    if (isGPSEnabled) {
                        GtLog.d(DEBUG_TAG, "GPS Enabled get lat/long using GPS Services");
                        // GPS is queried only when the network gave no last known location, so a
                        // network fix, even a stale one, takes priority over GPS.
                        if (location == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
                                    this
                            );
                            if (locationManager != null) {
                                location = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                }
                            }
                        }
                    }
                } catch (SecurityException e) {
                    GtLog.printStackToLog(DEBUG_TAG, "getLocation", e);
                }
            }

        } catch (Exception e) {
            GtLog.printStackToLog(DEBUG_TAG, "getLocation", e);
        }
        if (location != null) {
            GtLog.d(DEBUG_TAG, String.format("getLocation Lat: %.3f | Lng: %.3f", location.getLatitude(), location.getLongitude()));
        }
        return location;
    }

    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // this.location is replaced before the callback runs, so inside updatePosition the getters
        // already return the new fix.
        if (location != null) {
            GtLog.d(DEBUG_TAG, String.format("onLocationChanged Lat: %.3f | Lng: %.3f", location.getLatitude(), location.getLongitude()));
            this.location = location;
            if (gpsCallBack != null) {
                gpsCallBack.updatePosition(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(String pSource) {
        GtLog.i(DEBUG_TAG, "Provider disabled: " + pSource);
    }

    @Override
    public void onProviderEnabled(String pSource) {
        GtLog.i(DEBUG_TAG, "Provider enabled: " + pSource);
    }

    @Override
    public void onStatusChanged(String pSource, int status, Bundle extras) {
        GtLog.i(DEBUG_TAG, String.format("(%s) Status Changed: %d", pSource, status));
    }

    /**
     * The cast throws ClassCastException if the fragment does not implement GPSAction.
     */
    public void setCallBack(Fragment pFragment) {
        gpsCallBack = (GPSAction) pFragment;
    }

    /**
     * The dialog is built on mContext, so that context must be able to show a window. The positive
     * button opens the system location settings.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(mContext.getResources().getString(R.string.loc_alert_title));
        alertDialog.setMessage(mContext.getResources().getString(R.string.loc_alert_msg));
        alertDialog.setPositiveButton(mContext.getResources().getString(R.string.menu_settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        mContext.startActivity(intent);
                    }
                });
        alertDialog.setNegativeButton(mContext.getResources().getString(R.string.button_annulla),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();

    }

    public void stopUsingGPS() {
        GtLog.i(DEBUG_TAG, "stopUsingGPS");
        if (locationManager != null) {
            // Removes this listener from every provider it was registered with. The last stored
            // location is kept.
            locationManager.removeUpdates(GPSTracker.this);
        }
    }

    /**
     * Receives each new fix after it has been stored in this tracker.
     */
    public interface GPSAction {
        void updatePosition(Location pLocation);
    }
}
