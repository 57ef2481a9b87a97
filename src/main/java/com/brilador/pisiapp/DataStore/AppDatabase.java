package com.brilador.pisiapp.DataStore;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

/**
 * The app's Room database; Room finds its implementation, AppDatabase_Impl, by name.
 */
@Database(entities = {Place.class}, version = 1)
@TypeConverters({LatLngConverter.class, OpenHoursConverter.class})
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase INSTANCE;

    public abstract PlaceDao placeDao();

    /**
     * One instance for the whole app, whatever context asks for it.
     */
    public static AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null)
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "places_database").build();
            }
        }
        return INSTANCE;
    }
}
