/*
 * Stand-in for Google Maps' CameraUpdateFactory (play-services-maps): builds the camera moves
 * the code asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /** Highest zoom of the normal map type. */
    private static final float ZOOM_MAX = 21f;
    /** Lowest zoom that still fills a phone screen. */
    private static final float ZOOM_MIN = 2f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition.target, cameraPosition.zoom);
    }

    /**
     * Centres on the bounds at the zoom where the wider side spans about one 360-degree world
     * width divided by 2^zoom. The padding is not used: the stand-in map has no drawn size.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        float zoom = ZOOM_MAX;
        if (span > 0) {
            zoom = (float) Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, Math.log(360 / span) / Math.log(2)));
        }
        return new CameraUpdate(centre, zoom);
    }
}
