/*
 * Holds the place markers for a context; the list starts empty, and getPlaceMarkers returns that
 * same list rather than a copy.
 */
package com.brilador.pisiapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Places {
    private Context context;
    private List<PlaceMarker> placeMarkers;

    Places(Context c) {
        context = c;
        placeMarkers = new ArrayList<>();
    }

    List<PlaceMarker> getPlaceMarkers() {
        return placeMarkers;
    }

    void loadFromFile() {}

}
