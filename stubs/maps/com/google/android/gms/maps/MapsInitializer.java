// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): nothing to load, as there is no renderer.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() { }

    /**
     * Empty here; the library's version returns a status code.
     */
    public static void initialize(Context context) {
    }
}
