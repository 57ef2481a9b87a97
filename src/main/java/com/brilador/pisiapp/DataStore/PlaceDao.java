/*
 * Defines the Room operations on the places table: inserts that replace rows with the same id, an
 * update by primary key, LiveData reads of all places or of one by id, and a delete of every row
 * that runs before a new server list is stored.
 */
package com.brilador.pisiapp.DataStore;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface PlaceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Place... places);

    @Update
    void update(Place place);

    @Query("SELECT * FROM places")
    LiveData<List<Place>> getAll();

    @Query("SELECT * FROM places WHERE id = :id")
    LiveData<Place> get(String id);

    /* removes all data when updating */
    @Query("DELETE FROM places")
    void deleteAll();
}
