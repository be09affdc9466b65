// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): the error zzcb.zza may declare; the stand-in never throws it.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
