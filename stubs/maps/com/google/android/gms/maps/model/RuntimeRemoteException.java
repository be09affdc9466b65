// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a RemoteException rethrown unchecked by the zz helpers.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(RemoteException cause) {
        super(cause);
    }
}
