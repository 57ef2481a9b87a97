/*
 * Declares the three endpoints Retrofit implements against the configured base URL: registering a
 * device with an API key, fetching the place list, and posting a rating for one place by id, which
 * returns a Place.
 */
package com.brilador.pisiapp.ApiClient;

import com.brilador.pisiapp.DataStore.Place;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {
    @POST("devices")
    Call<RegisterDeviceResponse> registerDevice (
        // API key to authorize the request.
        @Query("api_key") String apiKey
    );

    @GET("places")
    Call<GetPlacesResponse> getPlaces (
    );

    @POST("places/{id}/rating")
    Call<Place> ratePlace (
        @Path("id") String id,
        @Body RatingRequest body
    );
}
