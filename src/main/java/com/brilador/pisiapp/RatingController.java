/*
 * Sends a user's rating for a place to the server and stores the place the server returns, with
 * the user's own rating attached. It then reports the new aggregate rating and count to its
 * callback. The network call runs asynchronously through Retrofit, and the database write runs on
 * a background thread.
 */
package com.brilador.pisiapp;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.brilador.pisiapp.ApiClient.RatingRequest;
import com.brilador.pisiapp.DataStore.AppDatabase;
import com.brilador.pisiapp.DataStore.Place;
import com.brilador.pisiapp.DataStore.PlaceDao;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RatingController {
    public interface RatingChangedCallback {
        public void ratingChanged(float rating, int ratingCount);
    }
    private Context context;
    private RatingChangedCallback cb;

    RatingController(Context c, RatingChangedCallback cb) {
        context = c;
        this.cb = cb;
    }

    /**
     * Requires the application context to be App. An empty response body ends silently and a
     * network failure only shows a toast, so in neither case is the callback called.
     */
    void ratePlace(String placeId, final int rating) {
        Callback<Place> responseCallback = new Callback<Place>() {
            @Override
            public void onResponse(@NonNull Call<Place> call, @NonNull Response<Place> response) {
                if (response.body() == null)
                    return;

                Place p = response.body();
                // The user's own rating is set on the returned place before saving, so the stored
                // copy keeps it.
                p.setMyRating(rating);
                updatePlace(p);
                cb.ratingChanged(p.getRating(), p.getRatingCount());
            }
            @Override
            public void onFailure(@NonNull Call<Place> call, @NonNull Throwable t) {
                Toast.makeText(context, context.getResources().getString(R.string.ratingError), Toast.LENGTH_SHORT).show();
            }
        };

        ((App) context.getApplicationContext())
                .getApiClient()
                .getApiService()
                .ratePlace(placeId, new RatingRequest(rating))
                .enqueue(responseCallback);
    }

    private void updatePlace(Place p) {
        PlaceDao placeDao = AppDatabase.getDatabase(context).placeDao();
        new insertAsyncTask(placeDao).execute(p);
    }

    /**
     * Static, so it holds no reference to the controller or its context. The DAO call runs off the
     * main thread, where Room does not allow database access.
     */
    private static class insertAsyncTask extends AsyncTask<Place, Void, Void> {
        private PlaceDao asyncTaskDao;

        insertAsyncTask(PlaceDao dao) {
            asyncTaskDao = dao;
        }
        @Override
        protected Void doInBackground(Place... params) {
            asyncTaskDao.insert(params);
            return null;
        }
    }

}
