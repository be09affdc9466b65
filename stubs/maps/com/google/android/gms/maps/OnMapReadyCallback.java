// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
