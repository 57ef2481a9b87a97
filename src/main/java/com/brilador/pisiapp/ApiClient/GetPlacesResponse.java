/*
 * Holds the parsed place-list response. Gson fills it from JSON keys named places and timestamp,
 * and GetPlacesCallback stores the timestamp as the last update time.
 */
package com.brilador.pisiapp.ApiClient;

import com.brilador.pisiapp.DataStore.Place;

import java.util.ArrayList;

public class GetPlacesResponse {
    private ArrayList<Place> places;
    private String timestamp;

    public GetPlacesResponse(ArrayList<Place> places, String timestamp) {
        this.places = places;
        this.timestamp = timestamp;
    }
    public ArrayList<Place> getPlaces() {
        return places;
    }
    public String getTimestamp() {
        return timestamp;
    }
}
