// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a fragment whose map delegate the first commit's zzav creates.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final zzav helper = new zzav(this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        zzav.access$000(helper, requireActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the activity already set, this creates the delegate.
        helper.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return helper.getDelegate().getView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Unlike the library, there is no main-thread check here.
        helper.zzb(callback);
    }
}
