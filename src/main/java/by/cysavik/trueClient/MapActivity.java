/*
 * Shows one marker on a Google map, with its latitude, longitude and title read from the private
 * preferences keys Lat4Map, Long4Map and Title4Map. onCreate inflates the layout and requests the
 * map asynchronously. onMapReady then places the marker, zooms to it, installs a custom info
 * window and opens it. getStr and saveStr share one preferences file name.
 */
package by.cysavik.trueClient;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The activity is the callback, so all map setup waits for onMapReady.
        mapFragment.getMapAsync(this);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Places a marker at the saved coordinates with the saved title.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // getStr returns an empty string for a missing key, and Double.valueOf then throws
        // NumberFormatException, so both coordinates must be stored as numeric text before this
        // screen opens.
        double latitude = Double.valueOf(getStr("Lat4Map"));
        double longitude = Double.valueOf(getStr("Long4Map"));
        String title = getStr("Title4Map");
        LatLng center = new LatLng(latitude, longitude);
        Marker marker = mMap.addMarker(new MarkerOptions().position(center).title(title));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 15));

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                LinearLayout info = new LinearLayout(getApplicationContext());
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(getApplicationContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getApplicationContext());
                snippet.setTextColor(Color.GRAY);
                // No snippet is set in onMapReady, so this line stays empty for that marker.
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }
        });

        // Opens the window at once so the title shows without a tap.
        marker.showInfoWindow();
    }

    public String getStr(String name) {
        SharedPreferences sPref = getSharedPreferences("by.cysavik.client", MODE_PRIVATE);
        return sPref.getString(name, "");
    }

    public void saveStr(String name, String str) {
        SharedPreferences sPref = getSharedPreferences("by.cysavik.client", MODE_PRIVATE);
        // commit writes synchronously; its success flag is ignored.
        sPref.edit().putString(name, str).commit();
    }
}
