/*
 * Lets Room store a LatLng as JSON text and read it back with Gson, passing null through unchanged
 * in both directions.
 */
package com.brilador.pisiapp.DataStore;

import android.arch.persistence.room.TypeConverter;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class LatLngConverter {
    @TypeConverter
    public String fromLatLng(LatLng latlng) {
        if (latlng == null) {
            return null;
        }
        // Plain Gson is used here, not the ApiClient instance with the LatLng adapter, so the
        // stored text is LatLng's own latitude and longitude fields.
        Gson gson = new Gson();
        Type type = new TypeToken<LatLng>() {}.getType();
        return gson.toJson(latlng, type);
    }

    @TypeConverter
    public LatLng toLatLng(String latlngString) {
        if (latlngString == null) {
            return null;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<LatLng>() {}.getType();
        return gson.fromJson(latlngString, type);
    }
}
