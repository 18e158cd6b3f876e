/*
 * Stand-in for Google Maps' CameraPosition (play-services-maps): the camera's target and zoom.
 */
package com.google.android.gms.maps.model;

/**
 * Has no tilt or bearing and does not override equals, unlike the real class, so two positions
 * with the same values compare unequal.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /**
         * @throws NullPointerException when no target was set
         */
        public CameraPosition build() {
            if (target == null) {
                throw new NullPointerException("null camera target");
            }
            return new CameraPosition(target, zoom);
        }
    }
}
