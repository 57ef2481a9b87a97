package com.brilador.pisiapp.ApiClient;

/**
 * Body of POST places/{id}/rating: the user's rating of the place.
 */
public class RatingRequest {
    private int rating;

    public RatingRequest(int rating) {
        this.rating = rating;
    }
}
