/*
 * Handles the place-list response. It passes the response timestamp to LastUpdateMenuItem.update,
 * saves it in preferences, then rebuilds the local places table. The current rows come from a
 * LiveData query observed once, with the context as lifecycle owner. Each server place is paired
 * with its old row by id, and a Place is built from both. An AsyncTask then deletes every row and
 * inserts the new list off the UI thread.
 */
package com.brilador.pisiapp.ApiClient;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brilador.pisiapp.DataStore.AppDatabase;
import com.brilador.pisiapp.DataStore.Place;
import com.brilador.pisiapp.DataStore.PlaceDao;
import com.brilador.pisiapp.LastUpdateMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetPlacesCallback implements Callback<GetPlacesResponse> {
    private Context context;

    GetPlacesCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(@NonNull Call<GetPlacesResponse> call,
                           @NonNull Response<GetPlacesResponse> response) {
        // A null body, as for an error status, leaves the stored places and the update time
        // untouched.
        if (response.body() == null) {
            return;
        }
        GetPlacesResponse getPlacesResponse = response.body();
        ArrayList<Place> places = getPlacesResponse.getPlaces();
        String updateTimeString = getPlacesResponse.getTimestamp();
        LastUpdateMenuItem.update(updateTimeString);
        // Saved as PLACES_UPDATE_TIME in the same private preferences file that holds the API
        // credentials.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("PLACES_UPDATE_TIME", updateTimeString).apply();

        /* restoring ratings from local database */
        PlaceDao placeDao = AppDatabase.getDatabase(context).placeDao();
        LiveData<List<Place>> placesFromDB = placeDao.getAll();
        Observer<List<Place>> observer = new Observer<List<Place>>() {
            @Override
            public void onChanged(@Nullable List<Place> placesList) {
                // Removing the observer first makes this a one-shot read; otherwise the insert
                // below would change the table, trigger another delivery and run the merge again.
                placesFromDB.removeObserver(this);
                if (placesList != null) {
                    /* restore last myRating value and replace local data */
                    HashMap<String, Place> oldEntries = new HashMap<>();
                    ArrayList<Place> newPlaces = new ArrayList<>();
                    for (Place place : placesList) {
                        // Indexing by id lets each server place find its old row in one lookup; if
                        // two rows share an id, the later one wins.
                        oldEntries.put(place.getId(), place);
                    }
                    /* copy all properties to new object but reuse the original one's myRating value */
                    for (Place place : places) {
                        // oldEntry is null for a place that has no local row yet.
                        Place oldEntry = oldEntries.get(place.getId());
                        newPlaces.add(new Place(oldEntry, place));
                    }
                    /* delete old data if exists, store new data */
                    new insertAsyncTask(placeDao).execute(newPlaces.toArray(new Place[0]));
                    return;
                }
                // Without a list from the database, the server places are stored as received.
                new insertAsyncTask(placeDao).execute(places.toArray(new Place[0]));
            }
        };
        // The context must be a LifecycleOwner for this cast, and the observer only receives data
        // while that owner is active.
        placesFromDB.observe((LifecycleOwner) context, observer /* This function runs on the UI thread internally. */);
    }

    @Override
    public void onFailure(@NonNull Call<GetPlacesResponse> call,
                          @NonNull Throwable t) {
        t.printStackTrace();
    }

    /* update database in background */
    private static class insertAsyncTask extends AsyncTask<Place, Void, Void> {

        private PlaceDao asyncTaskDao;

        insertAsyncTask(PlaceDao dao) {
            asyncTaskDao = dao;
        }

        /**
         * Runs on a background thread because Room rejects these database calls on the main thread
         * by default.
         */
        @Override
        protected Void doInBackground(Place... params) {
            /* delete old data if exists, store new data */
            asyncTaskDao.deleteAll();
            asyncTaskDao.insert(params);
            return null;
        }
    }
}
