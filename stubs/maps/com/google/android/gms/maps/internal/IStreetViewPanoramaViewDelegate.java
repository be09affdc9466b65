// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a Street View view's delegate (a type only: no Street View here).
package com.google.android.gms.maps.internal;

public interface IStreetViewPanoramaViewDelegate {
}
