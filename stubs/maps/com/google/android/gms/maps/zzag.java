// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): the map view's delegate, as zzah wraps it (compiles zzah; no map view here).
package com.google.android.gms.maps;

import android.view.ViewGroup;

import com.google.android.gms.maps.internal.IMapViewDelegate;

final class zzag {

    zzag(ViewGroup container, IMapViewDelegate delegate) {
    }

    void getMapAsync(OnMapReadyCallback callback) {
        throw new UnsupportedOperationException("no map view in the Maps stand-in");
    }
}
