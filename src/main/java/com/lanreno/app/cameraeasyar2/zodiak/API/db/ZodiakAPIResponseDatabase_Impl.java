/*
 * Sets up Room-backed SQLite storage for one table, `zodiak`, keyed by the text column dateToday.
 * Besides the date columns, the table holds a yesterday, today, tomorrow and tomorrow02 text for
 * each of twelve signs. createOpenHelper hands the library a delegate that creates, drops, opens
 * and validates that schema at version 1, then passes the resulting callback to the configured
 * open-helper factory. createInvalidationTracker registers `zodiak` so observers learn of writes,
 * clearAllTables empties it, and getDao lazily builds one DAO bound to this database. The
 * delegate's onOpen stores the live connection and prepares invalidation tracking, so it has to
 * run before this class queries through mDatabase.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ZodiakAPIResponseDatabase_Impl extends ZodiakAPIResponseDatabase {
  // Holds the DAO once built. It is volatile so that the unlocked first check in getDao sees a
  // fully constructed instance published by another thread.
  private volatile ZodiakAPIResponseDao _zodiakAPIResponseDao;

  // Only describes the database: it builds the open callback and configuration, and the factory
  // creates a helper from them. No connection is opened here; that happens on the first readable
  // or writable database request.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version. The first string after the delegate is the same hash that
    // createAllTables writes into room_master_table, so a database created by this code passes
    // RoomOpenHelper's identity check on later opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // dateToday is the only NOT NULL column and the sole primary key. Every other column is
        // nullable TEXT, so a row needs nothing but a date to be stored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `zodiak` (`dateYesterday` TEXT, `dateToday` TEXT NOT NULL, `dateTomorrow` TEXT, `dateTomorrow02` TEXT, `ariesYesterday` TEXT, `ariesToday` TEXT, `ariesTomorrow` TEXT, `ariesTomorrow02` TEXT, `taurusYesterday` TEXT, `taurusToday` TEXT, `taurusTomorrow` TEXT, `taurusTomorrow02` TEXT, `geminiYesterday` TEXT, `geminiToday` TEXT, `geminiTomorrow` TEXT, `geminiTomorrow02` TEXT, `cancerYesterday` TEXT, `cancerToday` TEXT, `cancerTomorrow` TEXT, `cancerTomorrow02` TEXT, `leoYesterday` TEXT, `leoToday` TEXT, `leoTomorrow` TEXT, `leoTomorrow02` TEXT, `virgoYesterday` TEXT, `virgoToday` TEXT, `virgoTomorrow` TEXT, `virgoTomorrow02` TEXT, `libraYesterday` TEXT, `libraToday` TEXT, `libraTomorrow` TEXT, `libraTomorrow02` TEXT, `scorpioYesterday` TEXT, `scorpioToday` TEXT, `scorpioTomorrow` TEXT, `scorpioTomorrow02` TEXT, `sagittariusYesterday` TEXT, `sagittariusToday` TEXT, `sagittariusTomorrow` TEXT, `sagittariusTomorrow02` TEXT, `capricornYesterday` TEXT, `capricornToday` TEXT, `capricornTomorrow` TEXT, `capricornTomorrow02` TEXT, `aquariusYesterday` TEXT, `aquariusToday` TEXT, `aquariusTomorrow` TEXT, `aquariusTomorrow02` TEXT, `piscesYesterday` TEXT, `piscesToday` TEXT, `piscesTomorrow` TEXT, `piscesTomorrow02` TEXT, PRIMARY KEY(`dateToday`))");
        // This index repeats the primary key's uniqueness on dateToday. It still has to be
        // created, because onValidateSchema expects exactly this named unique index and would
        // report a mismatch without it.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_zodiak_dateToday` ON `zodiak` (`dateToday`)");
        // room_master_table keeps the schema identity. INSERT OR REPLACE on the fixed id leaves
        // exactly one row no matter how often creation runs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd50fc2f0c17e6414ac6c39a70f36d053')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only `zodiak` and keeps room_master_table. Afterwards every registered callback is
        // told that a destructive migration happened. mCallbacks is null when no callbacks were
        // added, hence the guard here and in the other hooks.
        _db.execSQL("DROP TABLE IF EXISTS `zodiak`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Runs after createAllTables on a brand-new database and simply forwards the event to each
        // registered callback in order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The connection is stored before tracker setup and before user callbacks run. That way
        // anything they trigger already works against this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before any migration and removes Room's full-text sync triggers. This schema
        // declares no full-text tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty because no triggers need rebuilding after migration for this schema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected column set, sized for the 52 columns: thirteen groups of yesterday,
        // today, tomorrow and tomorrow02. Each Column takes name, type, notNull, primary-key
        // position, default value and origin. For example, dateToday is (TEXT, true, 1): not null
        // and first key column. Every other column is (TEXT, false, 0).
        final HashMap<String, TableInfo.Column> _columnsZodiak = new HashMap<String, TableInfo.Column>(52);
        _columnsZodiak.put("dateYesterday", new TableInfo.Column("dateYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("dateToday", new TableInfo.Column("dateToday", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("dateTomorrow", new TableInfo.Column("dateTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("dateTomorrow02", new TableInfo.Column("dateTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesYesterday", new TableInfo.Column("ariesYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesToday", new TableInfo.Column("ariesToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesTomorrow", new TableInfo.Column("ariesTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("ariesTomorrow02", new TableInfo.Column("ariesTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusYesterday", new TableInfo.Column("taurusYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusToday", new TableInfo.Column("taurusToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusTomorrow", new TableInfo.Column("taurusTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("taurusTomorrow02", new TableInfo.Column("taurusTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiYesterday", new TableInfo.Column("geminiYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiToday", new TableInfo.Column("geminiToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiTomorrow", new TableInfo.Column("geminiTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("geminiTomorrow02", new TableInfo.Column("geminiTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerYesterday", new TableInfo.Column("cancerYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerToday", new TableInfo.Column("cancerToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerTomorrow", new TableInfo.Column("cancerTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("cancerTomorrow02", new TableInfo.Column("cancerTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoYesterday", new TableInfo.Column("leoYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoToday", new TableInfo.Column("leoToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoTomorrow", new TableInfo.Column("leoTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("leoTomorrow02", new TableInfo.Column("leoTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoYesterday", new TableInfo.Column("virgoYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoToday", new TableInfo.Column("virgoToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoTomorrow", new TableInfo.Column("virgoTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("virgoTomorrow02", new TableInfo.Column("virgoTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraYesterday", new TableInfo.Column("libraYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraToday", new TableInfo.Column("libraToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraTomorrow", new TableInfo.Column("libraTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("libraTomorrow02", new TableInfo.Column("libraTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioYesterday", new TableInfo.Column("scorpioYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioToday", new TableInfo.Column("scorpioToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioTomorrow", new TableInfo.Column("scorpioTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("scorpioTomorrow02", new TableInfo.Column("scorpioTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusYesterday", new TableInfo.Column("sagittariusYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusToday", new TableInfo.Column("sagittariusToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusTomorrow", new TableInfo.Column("sagittariusTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("sagittariusTomorrow02", new TableInfo.Column("sagittariusTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornYesterday", new TableInfo.Column("capricornYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornToday", new TableInfo.Column("capricornToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornTomorrow", new TableInfo.Column("capricornTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("capricornTomorrow02", new TableInfo.Column("capricornTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusYesterday", new TableInfo.Column("aquariusYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusToday", new TableInfo.Column("aquariusToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusTomorrow", new TableInfo.Column("aquariusTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("aquariusTomorrow02", new TableInfo.Column("aquariusTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesYesterday", new TableInfo.Column("piscesYesterday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesToday", new TableInfo.Column("piscesToday", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesTomorrow", new TableInfo.Column("piscesTomorrow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZodiak.put("piscesTomorrow02", new TableInfo.Column("piscesTomorrow02", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected table has no foreign keys and exactly one index, the unique index on
        // dateToday from createAllTables.
        final HashSet<TableInfo.ForeignKey> _foreignKeysZodiak = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZodiak = new HashSet<TableInfo.Index>(1);
        _indicesZodiak.add(new TableInfo.Index("index_zodiak_dateToday", true, Arrays.asList("dateToday")));
        final TableInfo _infoZodiak = new TableInfo("zodiak", _columnsZodiak, _foreignKeysZodiak, _indicesZodiak);
        // Reads the real columns, keys and indices of `zodiak` from the open database. equals
        // compares them with the expected description, so any change to the column list or to a
        // name, type, nullability or index must be made in createAllTables and here together.
        final TableInfo _existingZodiak = TableInfo.read(_db, "zodiak");
        if (! _infoZodiak.equals(_existingZodiak)) {
          // On mismatch, returns a failed result whose message prints both descriptions.
          // RoomOpenHelper reports this as an error instead of opening a database whose layout
          // differs from what the DAO expects.
          return new RoomOpenHelper.ValidationResult(false, "zodiak(com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse).\n"
                  + " Expected:\n" + _infoZodiak + "\n"
                  + " Found:\n" + _existingZodiak);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d50fc2f0c17e6414ac6c39a70f36d053", "7c9d442bdf5f70fa2522ecca1a7e50ac");
    // Combines the app context and database name from the caller's configuration with the callback
    // above. The helper therefore runs that delegate when it creates, upgrades or opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text shadow tables and no views. `zodiak`
    // is the only table name the tracker watches.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "zodiak");
  }

  @Override
  public void clearAllTables() {
    // Clearing does disk work, and the library throws here when it is called on the main thread,
    // unless main-thread queries were allowed.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // DELETE runs inside a transaction, which empties the rows but keeps the table, its index
      // and room_master_table.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `zodiak`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction is ended in finally so that a failed DELETE still releases it, and in that
      // case no success flag was set, so the delete is rolled back.
      super.endTransaction();
      // A full WAL checkpoint writes the logged changes back to the main file before compaction.
      // The returned cursor is closed at once since only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller had an outer transaction open,
      // endTransaction leaves it active and the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked lazy creation. The unlocked read returns quickly once the field is set. The
  // second check inside synchronized(this) ensures that two threads racing on the first call build
  // only one ZodiakAPIResponseDao_Impl, and both then return it.
  @Override
  public ZodiakAPIResponseDao getDao() {
    if (_zodiakAPIResponseDao != null) {
      return _zodiakAPIResponseDao;
    } else {
      synchronized(this) {
        if(_zodiakAPIResponseDao == null) {
          _zodiakAPIResponseDao = new ZodiakAPIResponseDao_Impl(this);
        }
        return _zodiakAPIResponseDao;
      }
    }
  }
}
