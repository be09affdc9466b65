// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): the support Street View fragment's delegate, as zzay wraps it (compiles zzay; no Street View here).
package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate;

final class zzax {

    zzax(Fragment fragment, IStreetViewPanoramaFragmentDelegate delegate) {
    }

    void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        throw new UnsupportedOperationException("no Street View in the Maps stand-in");
    }
}
