/*
 * Stand-in for Google Maps' BitmapDescriptor (play-services-maps): an opaque marker image made by
 * BitmapDescriptorFactory.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
