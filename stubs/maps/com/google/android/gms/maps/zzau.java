// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): the support map fragment's delegate, as zzav wraps it.
package com.google.android.gms.maps;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.internal.IMapFragmentDelegate;

final class zzau {

    private final IMapFragmentDelegate delegate;

    zzau(Fragment fragment, IMapFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    View getView() {
        return delegate.getView();
    }

    void getMapAsync(OnMapReadyCallback callback) {
        delegate.getMapAsync(callback);
    }
}
