/*
 * Lets Gson build map LatLng values from either a GeoJSON-style point or a plain object with lat
 * and lng fields.
 */
package com.brilador.pisiapp;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class LatLngDeserializer implements JsonDeserializer<LatLng> {
    @Override
    public LatLng deserialize(JsonElement src, Type typeOfSrc, JsonDeserializationContext context)
            throws JsonParseException {

        // getAsJsonObject throws an IllegalStateException for arrays or primitives, so only
        // objects parse.
        JsonObject jsonObject = src.getAsJsonObject();
        LatLng latLng;

        // GeoJSON points store coordinates as [longitude, latitude]
        if (jsonObject.has("type")) {
            JsonArray coords = jsonObject.getAsJsonArray("coordinates");
            // Example: coordinates [10.0, 50.0] give latitude 50.0 and longitude 10.0.
            latLng = new LatLng(coords.get(1).getAsDouble(), coords.get(0).getAsDouble());
        } else {
            // JsonObject.get returns null for a missing key, so an object without lat or lng fails
            // here with a NullPointerException.
            latLng = new LatLng(jsonObject.get("lat").getAsDouble(), jsonObject.get("lng").getAsDouble());
        }

        return latLng;
    }
}
