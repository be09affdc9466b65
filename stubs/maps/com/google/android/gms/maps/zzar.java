// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): the Street View view's delegate, as zzas wraps it (compiles zzas; no Street View here).
package com.google.android.gms.maps;

import android.view.ViewGroup;

import com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate;

final class zzar {

    zzar(ViewGroup container, IStreetViewPanoramaViewDelegate delegate) {
    }

    void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        throw new UnsupportedOperationException("no Street View in the Maps stand-in");
    }
}
