// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a Street View callback (only queued by the zz helpers; no Street View here).
package com.google.android.gms.maps;

/**
 * The library's interface declares onStreetViewPanoramaReady.
 */
public interface OnStreetViewPanoramaReadyCallback {
}
