// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a map view's options (only passed along by zzah).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
