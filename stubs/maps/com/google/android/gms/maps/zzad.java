// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): the platform map fragment's delegate, as zzae wraps it (compiles zzae; no platform map fragment here).
package com.google.android.gms.maps;

import android.app.Fragment;

import com.google.android.gms.maps.internal.IMapFragmentDelegate;

final class zzad {

    private final IMapFragmentDelegate delegate;

    zzad(Fragment fragment, IMapFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        delegate.getMapAsync(callback);
    }
}
