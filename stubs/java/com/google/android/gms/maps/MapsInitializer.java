/*
 * Stand-in for Google Maps' MapsInitializer (play-services-maps): the stand-in map needs no
 * set-up, so initialize always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * @return 0, ConnectionResult.SUCCESS
     */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
