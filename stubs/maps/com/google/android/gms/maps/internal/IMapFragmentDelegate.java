// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a map fragment's delegate: its view and its map.
package com.google.android.gms.maps.internal;

import android.view.View;

import com.google.android.gms.maps.OnMapReadyCallback;

public interface IMapFragmentDelegate {
    View getView();

    void getMapAsync(OnMapReadyCallback callback);
}
