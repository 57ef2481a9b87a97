/*
 * Implements the place DAO on a RoomDatabase. Writes go through adapters that bind a Place's
 * eleven fields to statement slots 1 to 11 in COLUMNS order, each write inside a transaction.
 * Reads go through PlacesLiveData, which runs its query, builds places with readPlace, and
 * computes again when Room reports the places table invalidated. bindPlace, readPlace, COLUMNS and
 * the Place fields must stay in step with one another.
 */
package com.brilador.pisiapp.DataStore;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room implementation of PlaceDao, written as Room 1.1.1 generates it. Values are bound as
 * parameters, location and open_hours go through their converters.
 */
@SuppressWarnings("unchecked")
public class PlaceDao_Impl implements PlaceDao {
  /**
   * This column order fixes the placeholder numbers bindPlace uses; a new column needs one more
   * '?' in the INSERT and a SET clause in the UPDATE, and moves the WHERE id slot past 12.
   */
  private static final String COLUMNS = "`id`,`name`,`description`,`address`,`location`,`open_hours`,`rating`,`ratingCount`,`myRating`,`source`,`deleted`";

  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfPlace;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPlace;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  /**
   * One converter instance per DAO, shared by binding and reading.
   */
  private final LatLngConverter __latLngConverter = new LatLngConverter();
  private final OpenHoursConverter __openHoursConverter = new OpenHoursConverter();

  public PlaceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlace = new EntityInsertionAdapter<Place>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE turns insert into an upsert keyed on id: a stored place is overwritten whole,
        // myRating included, so callers that want to keep it merge first, as the two-argument
        // Place constructor does.
        return "INSERT OR REPLACE INTO `places`(" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Place value) {
        bindPlace(stmt, value);
      }
    };
    this.__updateAdapterOfPlace = new EntityDeletionOrUpdateAdapter<Place>(__db) {
      @Override
      public String createQuery() {
        // The id is bound both as SET value 1 and as WHERE slot 12 from the same getter, so an
        // update rewrites a row in place and changes nothing when no row has that id.
        return "UPDATE OR ABORT `places` SET `id` = ?,`name` = ?,`description` = ?,`address` = ?,`location` = ?,`open_hours` = ?,`rating` = ?,`ratingCount` = ?,`myRating` = ?,`source` = ?,`deleted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Place value) {
        bindPlace(stmt, value);
        // Slot 12 is the WHERE clause's id, after the eleven SET values that bindPlace fills.
        stmt.bindString(12, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM places";
      }
    };
  }

  /**
   * Shared by the insert and update statements, so both write every field the same way.
   */
  private void bindPlace(SupportSQLiteStatement stmt, Place value) {
    // id goes straight to bindString because the field is non-null; the nullable text columns go
    // through bindText.
    stmt.bindString(1, value.getId());
    bindText(stmt, 2, value.getName());
    bindText(stmt, 3, value.getDescription());
    bindText(stmt, 4, value.getAddress());
    // Location and opening hours become strings through the converters before binding; a null
    // result is bound as NULL.
    bindText(stmt, 5, __latLngConverter.fromLatLng(value.getLocation()));
    bindText(stmt, 6, __openHoursConverter.fromOpenHours(value.getOpenHours()));
    // The float rating is widened to double here and read back with getFloat in readPlace.
    stmt.bindDouble(7, value.getRating());
    stmt.bindLong(8, value.getRatingCount());
    stmt.bindLong(9, value.getMyRating());
    bindText(stmt, 10, value.getSource());
    // A null Boolean is stored as NULL, true as 1 and false as 0; readPlace turns any non-zero
    // value back into true.
    if (value.getDeleted() == null) {
      stmt.bindNull(11);
    } else {
      stmt.bindLong(11, value.getDeleted() ? 1 : 0);
    }
  }

  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(Place... places) {
    // The adapter binds and executes once for each place inside this single transaction, so a
    // batch is all or nothing: if an insert throws, endTransaction runs without
    // setTransactionSuccessful and every row is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPlace.insert(places);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Place place) {
    __db.beginTransaction();
    try {
      // handle returns the count of changed rows, which is dropped here, so updating an id that
      // has no row passes without notice.
      __updateAdapterOfPlace.handle(place);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Place>> getAll() {
    // The pooled query is not released after the first run, since every invalidation runs it
    // again; it is released in PlacesLiveData.finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM places", 0);
    return new PlacesLiveData<List<Place>>(_statement) {
      @Override
      protected List<Place> read(Cursor _cursor) {
        // The list is sized to the row count, and an empty table gives an empty list, not null.
        final List<Place> _result = new ArrayList<Place>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          _result.add(readPlace(_cursor));
        }
        return _result;
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Place> get(String id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM places WHERE id = ?", 1);
    // SQL's id = NULL is never true, so a null id finds no row and the LiveData's value is null,
    // as it is for an unknown id.
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    return new PlacesLiveData<Place>(_statement) {
      @Override
      protected Place read(Cursor _cursor) {
        return _cursor.moveToFirst() ? readPlace(_cursor) : null;
      }
    }.getLiveData();
  }

  /**
   * Runs its query off the main thread, and again whenever the places table changes.
   */
  private abstract class PlacesLiveData<T> extends ComputableLiveData<T> {
    private final RoomSQLiteQuery _statement;
    private Observer _observer;

    PlacesLiveData(RoomSQLiteQuery statement) {
      _statement = statement;
    }

    protected abstract T read(Cursor _cursor);

    /**
     * The tracker holds the observer only weakly, so the _observer field is what keeps it alive as
     * long as this object lives. It is registered on the first compute, and onInvalidated calls
     * invalidate, which makes ComputableLiveData compute again.
     */
    @Override
    protected T compute() {
      if (_observer == null) {
        _observer = new Observer("places") {
          @Override
          public void onInvalidated(@NonNull Set<String> tables) {
            invalidate();
          }
        };
        __db.getInvalidationTracker().addWeakObserver(_observer);
      }
      // The cursor is closed in finally even when reading throws, for example when
      // getColumnIndexOrThrow does not find a column.
      final Cursor _cursor = __db.query(_statement);
      try {
        return read(_cursor);
      } finally {
        _cursor.close();
      }
    }

    @Override
    protected void finalize() {
      // Returns the pooled query only once this object is collected, since until then compute can
      // run it again at any invalidation.
      _statement.release();
    }
  }

  /**
   * Columns are looked up by name, so the order of SELECT * doesn't matter; a missing column
   * throws IllegalArgumentException.
   */
  private Place readPlace(Cursor _cursor) {
    final Place _item = new Place();
    _item.setId(_cursor.getString(_cursor.getColumnIndexOrThrow("id")));
    _item.setName(_cursor.getString(_cursor.getColumnIndexOrThrow("name")));
    _item.setDescription(_cursor.getString(_cursor.getColumnIndexOrThrow("description")));
    _item.setAddress(_cursor.getString(_cursor.getColumnIndexOrThrow("address")));
    _item.setLocation(__latLngConverter.toLatLng(_cursor.getString(_cursor.getColumnIndexOrThrow("location"))));
    _item.setOpenHours(__openHoursConverter.toOpenHours(_cursor.getString(_cursor.getColumnIndexOrThrow("open_hours"))));
    _item.setRating(_cursor.getFloat(_cursor.getColumnIndexOrThrow("rating")));
    _item.setRatingCount(_cursor.getInt(_cursor.getColumnIndexOrThrow("ratingCount")));
    _item.setMyRating(_cursor.getInt(_cursor.getColumnIndexOrThrow("myRating")));
    _item.setSource(_cursor.getString(_cursor.getColumnIndexOrThrow("source")));
    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
    // deleted is the only column checked for NULL, which keeps null apart from false: a stored 1
    // reads as true, 0 as false, and NULL as null.
    _item.setDeleted(_cursor.isNull(_cursorIndexOfDeleted) ? null : _cursor.getInt(_cursorIndexOfDeleted) != 0);
    return _item;
  }
}
