package com.brilador.pisiapp;

import android.content.Context;

import com.brilador.pisiapp.ApiClient.ApiClient;

/**
 * Fetches the places when they were never fetched, or when the last update, the server's
 * timestamp in Unix seconds that GetPlacesCallback stores, is older than UPDATE_INTERVAL.
 */
public class DataUpdater {
    static final long UPDATE_INTERVAL = 6 * 60 * 60;

    private final Context context;
    private final ApiClient apiClient;

    DataUpdater(Context context, ApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    void updateIfNeeded() {
        String lastUpdate = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("PLACES_UPDATE_TIME", null);
        if (lastUpdate == null || System.currentTimeMillis() / 1000 - Long.parseLong(lastUpdate) > UPDATE_INTERVAL)
            apiClient.updatePlaces();
    }
}
