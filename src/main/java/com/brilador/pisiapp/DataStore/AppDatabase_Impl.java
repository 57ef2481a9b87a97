/*
 * Implements the Room database with a single places table. It creates the schema, checks that
 * schema after a migration, and lazily hands out one shared PlaceDao. The open helper is built
 * from the configuration Room passes in. Its delegate is what Room's open helper calls to create,
 * drop, validate and open the database. The invalidation tracker watches the places table, which
 * is what lets PlaceDao's LiveData queries deliver new results after writes.
 */
package com.brilador.pisiapp.DataStore;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Volatile so the unlocked null check in placeDao sees a fully built instance published by
   * another thread.
   */
  private volatile PlaceDao _placeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) gives the schema version. The hashes passed after the delegate let Room's open
    // helper check the schema identity stored in room_master_table when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // location and open_hours are TEXT, which fits the JSON strings produced by
        // LatLngConverter and OpenHoursConverter. id is the primary key that REPLACE inserts match
        // on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` TEXT NOT NULL, `name` TEXT, `description` TEXT, `address` TEXT, `location` TEXT, `open_hours` TEXT, `rating` REAL NOT NULL, `ratingCount` INTEGER NOT NULL, `myRating` INTEGER NOT NULL, `source` TEXT, `deleted` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here must equal the identity hash passed to RoomOpenHelper below, or
        // Room refuses to open the database.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"4b77101c1791e4b1e737e2bd280192bb\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `places`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks added on the database builder and is null when none were
        // added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and change tracking set up before user callbacks run, so those
        // callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // In each expected column, the third argument marks NOT NULL and the fourth is the
        // primary-key position: 1 for id and 0 elsewhere. This matches the CREATE TABLE above.
        final HashMap<String, TableInfo.Column> _columnsPlaces = new HashMap<String, TableInfo.Column>(11);
        _columnsPlaces.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsPlaces.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPlaces.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsPlaces.put("address", new TableInfo.Column("address", "TEXT", false, 0));
        _columnsPlaces.put("location", new TableInfo.Column("location", "TEXT", false, 0));
        _columnsPlaces.put("open_hours", new TableInfo.Column("open_hours", "TEXT", false, 0));
        _columnsPlaces.put("rating", new TableInfo.Column("rating", "REAL", true, 0));
        _columnsPlaces.put("ratingCount", new TableInfo.Column("ratingCount", "INTEGER", true, 0));
        _columnsPlaces.put("myRating", new TableInfo.Column("myRating", "INTEGER", true, 0));
        _columnsPlaces.put("source", new TableInfo.Column("source", "TEXT", false, 0));
        _columnsPlaces.put("deleted", new TableInfo.Column("deleted", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaces = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaces = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaces = new TableInfo("places", _columnsPlaces, _foreignKeysPlaces, _indicesPlaces);
        final TableInfo _existingPlaces = TableInfo.read(_db, "places");
        // Any difference in columns, types, nullability, keys or indices fails the open, with both
        // table descriptions in the message.
        if (! _infoPlaces.equals(_existingPlaces)) {
          throw new IllegalStateException("Migration didn't properly handle places(com.brilador.pisiapp.DataStore.Place).\n"
                  + " Expected:\n" + _infoPlaces + "\n"
                  + " Found:\n" + _existingPlaces);
        }
      }
    }, "4b77101c1791e4b1e737e2bd280192bb", "118b491348d8ae85bfff501bdd2345e4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only places is tracked, so writes to it refresh the LiveData returned by PlaceDao.
    return new InvalidationTracker(this, "places");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `places`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends so the write-ahead log is flushed. VACUUM
      // is skipped while an outer transaction is open, because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PlaceDao placeDao() {
    // Double-checked locking: once the DAO exists the lock is skipped, and the second check inside
    // the lock keeps two threads from building separate instances.
    if (_placeDao != null) {
      return _placeDao;
    } else {
      synchronized(this) {
        if(_placeDao == null) {
          _placeDao = new PlaceDao_Impl(this);
        }
        return _placeDao;
      }
    }
  }
}
