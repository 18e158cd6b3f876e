/*
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), called by the stand-in
 * MapView.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
