/*
 * Lets Room store OpenHours as a JSON string and read it back with Gson, returning null for null
 * in both directions. Days whose list is null are left out of the JSON by default Gson and read
 * back as null.
 */
package com.brilador.pisiapp.DataStore;

import android.arch.persistence.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OpenHoursConverter {
    @TypeConverter
    public String fromOpenHours(OpenHours openHours) {
        if (openHours == null) {
            return null;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<OpenHours>(){}.getType();
        return gson.toJson(openHours, type);
    }

    @TypeConverter
    public OpenHours toOpenHours(String openHoursString) {
        if (openHoursString == null) {
            return null;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<OpenHours>() {}.getType();
        return gson.fromJson(openHoursString, type);
    }
}
