// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a map view's delegate (a type only: no map view here).
package com.google.android.gms.maps.internal;

public interface IMapViewDelegate {
}
