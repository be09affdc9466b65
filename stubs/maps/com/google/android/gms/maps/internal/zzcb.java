// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): makes the delegates the zz helpers ask for; only the map fragment's is real.
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.StreetViewPanoramaOptions;

public final class zzcb {

    private static final zzcb INSTANCE = new zzcb();

    private zzcb() { }

    /** renderer: unused, as there is no renderer to choose. Never throws here. */
    public static zzcb zza(Context context, Object renderer) throws GooglePlayServicesNotAvailableException {
        return INSTANCE;
    }

    /** A map fragment delegate: an empty frame as the view, one map, ready callbacks posted to the main thread. */
    public IMapFragmentDelegate zzf(ObjectWrapper<? extends Context> context) {
        FrameLayout view = new FrameLayout(context.unwrap());
        GoogleMap map = new GoogleMap(view);
        Handler main = new Handler(Looper.getMainLooper());
        return new IMapFragmentDelegate() {
            @Override
            public View getView() {
                return view;
            }

            @Override
            public void getMapAsync(OnMapReadyCallback callback) {
                main.post(() -> callback.onMapReady(map));
            }
        };
    }

    public IMapViewDelegate zzg(ObjectWrapper<? extends Context> context, GoogleMapOptions options) {
        throw new UnsupportedOperationException("no map view in the Maps stand-in");
    }

    public IStreetViewPanoramaFragmentDelegate zzh(ObjectWrapper<? extends Context> context) {
        throw new UnsupportedOperationException("no Street View in the Maps stand-in");
    }

    public IStreetViewPanoramaViewDelegate zzi(ObjectWrapper<? extends Context> context, StreetViewPanoramaOptions options) {
        throw new UnsupportedOperationException("no Street View in the Maps stand-in");
    }
}
