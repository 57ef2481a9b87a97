/*
 * Holds one place, both as the object Gson builds from the API and as a Room row of the places
 * table; location and opening hours reach their columns through the converters named on
 * AppDatabase. The DAO rebuilds rows through the no-argument constructor and the setters. The
 * two-argument constructor merges a freshly fetched place with its stored row, so that a refresh
 * keeps the user's own rating.
 */
package com.brilador.pisiapp.DataStore;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * One place, as the API sends it and as the places table stores it.
 */
@Entity(tableName = "places")
public class Place {
    @PrimaryKey
    @NonNull
    private String id = "";
    private String name;
    private String description;
    private String address;
    private LatLng location;
    /**
     * The field is camel-case, while both the column and the JSON key are open_hours; the
     * converter turns the value into text for the column.
     */
    @ColumnInfo(name = "open_hours")
    @SerializedName("open_hours")
    private OpenHours openHours;
    private float rating;
    private int ratingCount;
    /**
     * The user's own rating; an int, so it is 0 when the JSON leaves it out.
     */
    private int myRating;
    private String source;
    /**
     * Boxed so that a NULL deleted column reads back as null instead of false; see readPlace in
     * the DAO.
     */
    private Boolean deleted = false;

    public Place() {
    }

    /**
     * The fresh place's values, with the user's own rating of the stored entry kept.
     */
    @Ignore
    public Place(Place oldEntry, Place place) {
        // Every field but myRating is taken from the fetched place, nulls included, so a field the
        // API drops is cleared in the merged copy.
        id = place.id;
        name = place.name;
        description = place.description;
        address = place.address;
        location = place.location;
        openHours = place.openHours;
        rating = place.rating;
        ratingCount = place.ratingCount;
        // Example: the stored row has myRating 4 and the API sends 0 or omits it; the merged place
        // keeps 4. With no stored row, oldEntry is null and the fetched value is used.
        myRating = oldEntry != null ? oldEntry.myRating : place.myRating;
        source = place.source;
        deleted = place.deleted;
    }

    @NonNull
    public String getId() {
        return id;
    }
    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    public LatLng getLocation() {
        return location;
    }
    public void setLocation(LatLng location) {
        this.location = location;
    }

    public OpenHours getOpenHours() {
        return openHours;
    }
    public void setOpenHours(OpenHours openHours) {
        this.openHours = openHours;
    }

    public float getRating() {
        return rating;
    }
    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }
    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    public int getMyRating() {
        return myRating;
    }
    public void setMyRating(int myRating) {
        this.myRating = myRating;
    }

    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * False when the API leaves the flag out.
     */
    public Boolean getDeleted() {
        return deleted;
    }
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
