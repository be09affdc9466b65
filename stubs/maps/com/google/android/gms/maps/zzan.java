// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): the platform Street View fragment's delegate, as zzao wraps it (compiles zzao; no Street View here).
package com.google.android.gms.maps;

import android.app.Fragment;

import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;

final class zzan {

    zzan(Fragment fragment, IStreetViewPanoramaFragmentDelegate delegate) {
    }

    void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        throw new UnsupportedOperationException("no Street View in the Maps stand-in");
    }
}
