package com.brilador.pisiapp;

import android.content.Context;

import com.brilador.pisiapp.ApiClient.ApiClient;

/**
 * Fetches the places when they were never fetched, or when the last update, the server's
 * timestamp in Unix seconds that GetPlacesCallback stores, is older than UPDATE_INTERVAL; at most
 * once per UPDATE_INTERVAL, so a failed fetch is tried again by the next activity.
 */
public class DataUpdater {
    static final long UPDATE_INTERVAL = 6 * 60 * 60;

    private final Context context;
    private final ApiClient apiClient;
    /**
     * When this updater last fetched, in Unix seconds. onCreate and onResume both ask at start, and
     * two fetches that rewrite the places at once can lose the user's own ratings.
     */
    private long requestTime = 0;

    DataUpdater(Context context, ApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;
    }

    void updateIfNeeded() {
        String lastUpdate = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("PLACES_UPDATE_TIME", null);
        long now = System.currentTimeMillis() / 1000;
        if (now - requestTime > UPDATE_INTERVAL
                && (lastUpdate == null || now - Long.parseLong(lastUpdate) > UPDATE_INTERVAL)) {
            requestTime = now;
            apiClient.updatePlaces();
        }
    }
}
