package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK (see GoogleMap): told when the map can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
