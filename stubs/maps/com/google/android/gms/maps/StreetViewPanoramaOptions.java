// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a Street View view's options (only passed along by zzas).
package com.google.android.gms.maps;

public final class StreetViewPanoramaOptions {
}
