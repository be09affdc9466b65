// Stand-in for the Google Maps SDK (Google Play services' renderer is not on these machines): a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    /**
     * These are fixed here; the SDK's Marker can change them with setPosition and setTitle.
     */
    private final LatLng position;
    private final String title;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Always null: MarkerOptions has no snippet here. */
    public String getSnippet() {
        return null;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
