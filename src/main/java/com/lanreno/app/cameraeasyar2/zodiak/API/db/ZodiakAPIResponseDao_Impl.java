/*
 * Stores and reads rows of the `zodiak` table through Room, mapping each row field for field onto
 * a ZodiakAPIResponse. A row holds four date strings plus, for each of twelve signs, four text
 * columns for yesterday, today, tomorrow and tomorrow02. The constructor prepares two reusable
 * statements on the shared RoomDatabase: an INSERT OR REPLACE adapter whose bind step copies the
 * 52 fields into positional parameters, and a statement that deletes every row. Writes run inside
 * an explicit transaction that commits only once setTransactionSuccessful is reached. Reads
 * acquire a pooled query, resolve column indexes by name, copy every column with getString, and
 * close the cursor and release the query in finally blocks.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ZodiakAPIResponseDao with one hand-written SQL path per method: insertAll and
 * deleteAll write through statements prepared once in the constructor, while selectAll, the four
 * getRow lookups and coutAll build a fresh pooled RoomSQLiteQuery on each call. All methods block
 * the calling thread until the database work finishes. None of them caches results. Every read
 * copies the current table contents into new ZodiakAPIResponse objects or an int, so a caller
 * holding an earlier result does not see later inserts or deletes.
 */
public final class ZodiakAPIResponseDao_Impl implements ZodiakAPIResponseDao {
  /**
   * The database every method in this class runs against. The two prepared statements below are
   * built from this same instance, so the transactions started here and the statements they
   * execute share one connection pool and one transaction state.
   */
  private final RoomDatabase __db;

  /**
   * Holds one compiled INSERT OR REPLACE statement for reuse. insertAll hands its whole varargs
   * array to this adapter, which binds and executes the same statement once per element instead of
   * recompiling the SQL for every row.
   */
  private final EntityInsertionAdapter<ZodiakAPIResponse> __insertionAdapterOfZodiakAPIResponse;

  /**
   * Holds one compiled DELETE statement that deleteAll borrows with acquire and must hand back
   * with release. Handing it back lets the next call reuse the compiled form. Skipping the release
   * forces later calls to compile a fresh copy.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the two reusable statement holders; no SQL runs here. Each holder compiles its
   * query lazily from createQuery on first use, so constructing this object costs nothing on the
   * database even if it is never called.
   */
  public ZodiakAPIResponseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter pairs the insert SQL with a bind routine. Both must list the same 52
    // columns in the same order, because parameters are matched by position, not by name.
    this.__insertionAdapterOfZodiakAPIResponse = new EntityInsertionAdapter<ZodiakAPIResponse>(__db) {
      // Supplies the text the adapter compiles once and then reuses for every inserted object. Any
      // column added to or removed from the entity has to be reflected both in this list and in
      // the numbering inside bind.
      @Override
      public String createQuery() {
        // Names 52 columns and has 52 placeholders: 4 date columns plus 12 signs times 4 day
        // columns. With OR REPLACE, a row that would break a PRIMARY KEY or UNIQUE constraint
        // makes SQLite delete the existing conflicting row and insert the new one instead of
        // failing. Which columns carry such a constraint is decided by the table definition, not
        // by this statement.
        return "INSERT OR REPLACE INTO `zodiak` (`dateYesterday`,`dateToday`,`dateTomorrow`,`dateTomorrow02`,`ariesYesterday`,`ariesToday`,`ariesTomorrow`,`ariesTomorrow02`,`taurusYesterday`,`taurusToday`,`taurusTomorrow`,`taurusTomorrow02`,`geminiYesterday`,`geminiToday`,`geminiTomorrow`,`geminiTomorrow02`,`cancerYesterday`,`cancerToday`,`cancerTomorrow`,`cancerTomorrow02`,`leoYesterday`,`leoToday`,`leoTomorrow`,`leoTomorrow02`,`virgoYesterday`,`virgoToday`,`virgoTomorrow`,`virgoTomorrow02`,`libraYesterday`,`libraToday`,`libraTomorrow`,`libraTomorrow02`,`scorpioYesterday`,`scorpioToday`,`scorpioTomorrow`,`scorpioTomorrow02`,`sagittariusYesterday`,`sagittariusToday`,`sagittariusTomorrow`,`sagittariusTomorrow02`,`capricornYesterday`,`capricornToday`,`capricornTomorrow`,`capricornTomorrow02`,`aquariusYesterday`,`aquariusToday`,`aquariusTomorrow`,`aquariusTomorrow02`,`piscesYesterday`,`piscesToday`,`piscesTomorrow`,`piscesTomorrow02`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies each field of one object into the compiled statement before it executes.
      // Placeholder numbers start at 1. Every field is tested for null because the platform's
      // bindString rejects a null value, while bindNull stores SQL NULL, which the read methods
      // turn back into a Java null through getString.
      @Override
      public void bind(SupportSQLiteStatement stmt, ZodiakAPIResponse value) {
        // Positions 1 to 4 take the four date fields in the order dateYesterday, dateToday,
        // dateTomorrow, dateTomorrow02. These are the same columns that the getRow lookups later
        // match against.
        if (value.dateYesterday == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.dateYesterday);
        }
        if (value.dateToday == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.dateToday);
        }
        if (value.dateTomorrow == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.dateTomorrow);
        }
        if (value.dateTomorrow02 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.dateTomorrow02);
        }
        // From here on, each sign takes four consecutive positions in the order yesterday, today,
        // tomorrow, tomorrow02. Sign number k, counting aries as 0 through pisces as 11, starts at
        // position 5 + 4k. For example, aries starts at 5 + 0 = 5, so ariesToday sits at 6.
        if (value.ariesYesterday == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.ariesYesterday);
        }
        if (value.ariesToday == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.ariesToday);
        }
        if (value.ariesTomorrow == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.ariesTomorrow);
        }
        if (value.ariesTomorrow02 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.ariesTomorrow02);
        }
        // Taurus is sign 1, so its block starts at 5 + 4·1 = 9 and runs through 12. Shifting any
        // block changes the column that every later value is written into.
        if (value.taurusYesterday == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.taurusYesterday);
        }
        if (value.taurusToday == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.taurusToday);
        }
        if (value.taurusTomorrow == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.taurusTomorrow);
        }
        if (value.taurusTomorrow02 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.taurusTomorrow02);
        }
        // Gemini is sign 2: 5 + 4·2 = 13, covering positions 13 to 16.
        if (value.geminiYesterday == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.geminiYesterday);
        }
        if (value.geminiToday == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.geminiToday);
        }
        if (value.geminiTomorrow == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.geminiTomorrow);
        }
        if (value.geminiTomorrow02 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.geminiTomorrow02);
        }
        // Cancer is sign 3: 5 + 4·3 = 17, covering positions 17 to 20.
        if (value.cancerYesterday == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.cancerYesterday);
        }
        if (value.cancerToday == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.cancerToday);
        }
        if (value.cancerTomorrow == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.cancerTomorrow);
        }
        if (value.cancerTomorrow02 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.cancerTomorrow02);
        }
        // Leo is sign 4: 5 + 4·4 = 21, so leoYesterday is 21 and leoToday is 22, matching the
        // twenty-second column name in the insert list.
        if (value.leoYesterday == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.leoYesterday);
        }
        if (value.leoToday == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.leoToday);
        }
        if (value.leoTomorrow == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.leoTomorrow);
        }
        if (value.leoTomorrow02 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.leoTomorrow02);
        }
        // Virgo is sign 5: 5 + 4·5 = 25, covering positions 25 to 28.
        if (value.virgoYesterday == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.virgoYesterday);
        }
        if (value.virgoToday == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.virgoToday);
        }
        if (value.virgoTomorrow == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.virgoTomorrow);
        }
        if (value.virgoTomorrow02 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.virgoTomorrow02);
        }
        // Libra is sign 6: 5 + 4·6 = 29, covering positions 29 to 32.
        if (value.libraYesterday == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.libraYesterday);
        }
        if (value.libraToday == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.libraToday);
        }
        if (value.libraTomorrow == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.libraTomorrow);
        }
        if (value.libraTomorrow02 == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.libraTomorrow02);
        }
        // Scorpio is sign 7: 5 + 4·7 = 33, covering positions 33 to 36.
        if (value.scorpioYesterday == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.scorpioYesterday);
        }
        if (value.scorpioToday == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.scorpioToday);
        }
        if (value.scorpioTomorrow == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.scorpioTomorrow);
        }
        if (value.scorpioTomorrow02 == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.scorpioTomorrow02);
        }
        // Sagittarius is sign 8: 5 + 4·8 = 37, covering positions 37 to 40.
        if (value.sagittariusYesterday == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.sagittariusYesterday);
        }
        if (value.sagittariusToday == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindString(38, value.sagittariusToday);
        }
        if (value.sagittariusTomorrow == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.sagittariusTomorrow);
        }
        if (value.sagittariusTomorrow02 == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindString(40, value.sagittariusTomorrow02);
        }
        // Capricorn is sign 9: 5 + 4·9 = 41, covering positions 41 to 44.
        if (value.capricornYesterday == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.capricornYesterday);
        }
        if (value.capricornToday == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.capricornToday);
        }
        if (value.capricornTomorrow == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.capricornTomorrow);
        }
        if (value.capricornTomorrow02 == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.capricornTomorrow02);
        }
        // Aquarius is sign 10: 5 + 4·10 = 45, covering positions 45 to 48.
        if (value.aquariusYesterday == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.aquariusYesterday);
        }
        if (value.aquariusToday == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.aquariusToday);
        }
        if (value.aquariusTomorrow == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, value.aquariusTomorrow);
        }
        if (value.aquariusTomorrow02 == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, value.aquariusTomorrow02);
        }
        // Pisces is sign 11: 5 + 4·11 = 49, covering positions 49 to 52.
        if (value.piscesYesterday == null) {
          stmt.bindNull(49);
        } else {
          stmt.bindString(49, value.piscesYesterday);
        }
        if (value.piscesToday == null) {
          stmt.bindNull(50);
        } else {
          stmt.bindString(50, value.piscesToday);
        }
        if (value.piscesTomorrow == null) {
          stmt.bindNull(51);
        } else {
          stmt.bindString(51, value.piscesTomorrow);
        }
        // piscesTomorrow02 is 5 + 4·11 + 3 = 52, the last placeholder, so every one of the 52
        // parameters receives a value or NULL on every insert and none keeps a value left over
        // from the previous object.
        if (value.piscesTomorrow02 == null) {
          stmt.bindNull(52);
        } else {
          stmt.bindString(52, value.piscesTomorrow02);
        }
      }
    };
    // A shared statement can be borrowed by one caller at a time. The compiled form is reused for
    // as long as nobody else holds it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      // Supplies the SQL compiled on the first acquire; it has no parameters, so nothing needs
      // binding before execution.
      @Override
      public String createQuery() {
        // Has no WHERE clause, so running it empties the whole table.
        final String _query = "delete from zodiak";
        return _query;
      }
    };
  }

  /**
   * Inserts every given object inside a single transaction, so either all rows land or, if any
   * insert throws, none of them stay. Passing no arguments opens and commits an empty transaction,
   * leaving the table unchanged. Each element is bound and executed with the same compiled
   * statement, so later elements can replace rows written by earlier elements of the same call.
   */
  @Override
  public void insertAll(final ZodiakAPIResponse... person) {
    // Room's guard that throws IllegalStateException when this blocking call runs in a context
    // inherited from a suspending transaction without holding that transaction on the current
    // thread. It runs before beginTransaction, so a misuse fails before any lock is taken.
    __db.assertNotSuspendingTransaction();
    // Opens the transaction that groups all inserts. When called inside an outer transaction, this
    // becomes nested, and the final commit then depends on the outer one as well.
    __db.beginTransaction();
    try {
      // Runs the insert once per array element, each time calling bind and then executing. An
      // exception from any element jumps straight to the finally block, skipping the success mark
      // below.
      __insertionAdapterOfZodiakAPIResponse.insert(person);
      // Marks the transaction for commit. This must be the last step inside try: anything that
      // throws after it would still be committed.
      __db.setTransactionSuccessful();
    } finally {
      // Commits when the success mark was set and rolls back otherwise. Being in finally
      // guarantees the transaction is always closed, even when an insert throws, so the connection
      // is not left holding a write lock.
      __db.endTransaction();
    }
  }

  /**
   * Removes every row of the table inside its own transaction, reusing the shared compiled
   * statement. The count of deleted rows is computed by SQLite but not returned to the caller.
   */
  @Override
  public void deleteAll() {
    // Same suspending-transaction guard as in insertAll. It is checked before the shared statement
    // is borrowed, so a failure here leaves nothing to hand back.
    __db.assertNotSuspendingTransaction();
    // Borrows the shared statement, compiling it on first use. From this point, the statement is
    // held until release runs in the finally block below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // Starts the transaction after acquiring the statement, so if acquire itself throws, no
    // transaction is left open.
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, here discarded. On an already empty table it deletes
      // zero rows without error.
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction would roll the delete back and the rows would reappear.
      __db.setTransactionSuccessful();
    } finally {
      // Closes the transaction first, committing or rolling back, and only then hands the
      // statement back. This keeps it from being reused by another caller while this transaction
      // is still open.
      __db.endTransaction();
      // Returns the statement to its holder. If this were skipped, the holder would still consider
      // it in use, and every later deleteAll would compile a new statement instead of reusing this
      // one.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Reads the whole table into a new list, one ZodiakAPIResponse per row. An empty table yields an
   * empty list, never null. No ORDER BY is given, so callers must not rely on any particular row
   * order.
   */
  @Override
  public List<ZodiakAPIResponse> selectAll() {
    final String _sql = "select * from zodiak";
    // Takes a query object from Room's shared pool sized for zero bound arguments. It must go back
    // to the pool via release in the finally block, whether the read succeeds or throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Guard against use from an inherited suspending-transaction context; it runs before the
    // query, so no cursor exists yet if it throws.
    __db.assertNotSuspendingTransaction();
    // Runs the query. The false argument returns the cursor without copying it first, and the null
    // argument passes no cancellation signal. The cursor therefore stays tied to the database
    // until close is called below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Looks up each column position by name once, before the loop, rather than assuming the
      // order of select *. A missing column makes this throw IllegalArgumentException, so a table
      // that lacks any expected column fails on the first read instead of filling fields with
      // wrong data.
      final int _cursorIndexOfDateYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateYesterday");
      final int _cursorIndexOfDateToday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateToday");
      final int _cursorIndexOfDateTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow");
      final int _cursorIndexOfDateTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow02");
      // The fifty-two index lookups follow the same order as the insert statement, but each index
      // comes from the cursor itself, so the actual column order in the table does not matter for
      // reading.
      final int _cursorIndexOfAriesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesYesterday");
      final int _cursorIndexOfAriesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesToday");
      final int _cursorIndexOfAriesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow");
      final int _cursorIndexOfAriesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow02");
      final int _cursorIndexOfTaurusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusYesterday");
      final int _cursorIndexOfTaurusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusToday");
      final int _cursorIndexOfTaurusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow");
      final int _cursorIndexOfTaurusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow02");
      final int _cursorIndexOfGeminiYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiYesterday");
      final int _cursorIndexOfGeminiToday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiToday");
      final int _cursorIndexOfGeminiTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow");
      final int _cursorIndexOfGeminiTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow02");
      final int _cursorIndexOfCancerYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerYesterday");
      final int _cursorIndexOfCancerToday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerToday");
      final int _cursorIndexOfCancerTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow");
      final int _cursorIndexOfCancerTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow02");
      final int _cursorIndexOfLeoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoYesterday");
      final int _cursorIndexOfLeoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoToday");
      final int _cursorIndexOfLeoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow");
      final int _cursorIndexOfLeoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow02");
      final int _cursorIndexOfVirgoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoYesterday");
      final int _cursorIndexOfVirgoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoToday");
      final int _cursorIndexOfVirgoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow");
      final int _cursorIndexOfVirgoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow02");
      final int _cursorIndexOfLibraYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraYesterday");
      final int _cursorIndexOfLibraToday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraToday");
      final int _cursorIndexOfLibraTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow");
      final int _cursorIndexOfLibraTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow02");
      final int _cursorIndexOfScorpioYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioYesterday");
      final int _cursorIndexOfScorpioToday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioToday");
      final int _cursorIndexOfScorpioTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow");
      final int _cursorIndexOfScorpioTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow02");
      final int _cursorIndexOfSagittariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusYesterday");
      final int _cursorIndexOfSagittariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusToday");
      final int _cursorIndexOfSagittariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow");
      final int _cursorIndexOfSagittariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow02");
      final int _cursorIndexOfCapricornYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornYesterday");
      final int _cursorIndexOfCapricornToday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornToday");
      final int _cursorIndexOfCapricornTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow");
      final int _cursorIndexOfCapricornTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow02");
      final int _cursorIndexOfAquariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusYesterday");
      final int _cursorIndexOfAquariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusToday");
      final int _cursorIndexOfAquariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow");
      final int _cursorIndexOfAquariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow02");
      final int _cursorIndexOfPiscesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesYesterday");
      final int _cursorIndexOfPiscesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesToday");
      final int _cursorIndexOfPiscesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow");
      final int _cursorIndexOfPiscesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow02");
      // Sizes the list from the row count up front so it does not need to grow while rows are
      // copied. A count of zero gives an empty list, and the loop below then runs no times.
      final List<ZodiakAPIResponse> _result = new ArrayList<ZodiakAPIResponse>(_cursor.getCount());
      // A fresh cursor sits before the first row, so the first moveToNext lands on row one. It
      // returns false once the last row has been consumed, ending the loop.
      while(_cursor.moveToNext()) {
        final ZodiakAPIResponse _item;
        // A new object per row, so list entries never share state, and changing one returned
        // object does not affect the others or the table.
        _item = new ZodiakAPIResponse();
        // getString returns null for a SQL NULL, so a field that was bound with bindNull on insert
        // comes back as null here, and callers must be ready for null in any field.
        _item.dateYesterday = _cursor.getString(_cursorIndexOfDateYesterday);
        _item.dateToday = _cursor.getString(_cursorIndexOfDateToday);
        _item.dateTomorrow = _cursor.getString(_cursorIndexOfDateTomorrow);
        _item.dateTomorrow02 = _cursor.getString(_cursorIndexOfDateTomorrow02);
        // The sign fields are filled in the same yesterday, today, tomorrow, tomorrow02 order used
        // by bind, though here each value is fetched through its looked-up index, not by position.
        _item.ariesYesterday = _cursor.getString(_cursorIndexOfAriesYesterday);
        _item.ariesToday = _cursor.getString(_cursorIndexOfAriesToday);
        _item.ariesTomorrow = _cursor.getString(_cursorIndexOfAriesTomorrow);
        _item.ariesTomorrow02 = _cursor.getString(_cursorIndexOfAriesTomorrow02);
        _item.taurusYesterday = _cursor.getString(_cursorIndexOfTaurusYesterday);
        _item.taurusToday = _cursor.getString(_cursorIndexOfTaurusToday);
        _item.taurusTomorrow = _cursor.getString(_cursorIndexOfTaurusTomorrow);
        _item.taurusTomorrow02 = _cursor.getString(_cursorIndexOfTaurusTomorrow02);
        _item.geminiYesterday = _cursor.getString(_cursorIndexOfGeminiYesterday);
        _item.geminiToday = _cursor.getString(_cursorIndexOfGeminiToday);
        _item.geminiTomorrow = _cursor.getString(_cursorIndexOfGeminiTomorrow);
        _item.geminiTomorrow02 = _cursor.getString(_cursorIndexOfGeminiTomorrow02);
        _item.cancerYesterday = _cursor.getString(_cursorIndexOfCancerYesterday);
        _item.cancerToday = _cursor.getString(_cursorIndexOfCancerToday);
        _item.cancerTomorrow = _cursor.getString(_cursorIndexOfCancerTomorrow);
        _item.cancerTomorrow02 = _cursor.getString(_cursorIndexOfCancerTomorrow02);
        _item.leoYesterday = _cursor.getString(_cursorIndexOfLeoYesterday);
        _item.leoToday = _cursor.getString(_cursorIndexOfLeoToday);
        _item.leoTomorrow = _cursor.getString(_cursorIndexOfLeoTomorrow);
        _item.leoTomorrow02 = _cursor.getString(_cursorIndexOfLeoTomorrow02);
        _item.virgoYesterday = _cursor.getString(_cursorIndexOfVirgoYesterday);
        _item.virgoToday = _cursor.getString(_cursorIndexOfVirgoToday);
        _item.virgoTomorrow = _cursor.getString(_cursorIndexOfVirgoTomorrow);
        _item.virgoTomorrow02 = _cursor.getString(_cursorIndexOfVirgoTomorrow02);
        _item.libraYesterday = _cursor.getString(_cursorIndexOfLibraYesterday);
        _item.libraToday = _cursor.getString(_cursorIndexOfLibraToday);
        _item.libraTomorrow = _cursor.getString(_cursorIndexOfLibraTomorrow);
        _item.libraTomorrow02 = _cursor.getString(_cursorIndexOfLibraTomorrow02);
        _item.scorpioYesterday = _cursor.getString(_cursorIndexOfScorpioYesterday);
        _item.scorpioToday = _cursor.getString(_cursorIndexOfScorpioToday);
        _item.scorpioTomorrow = _cursor.getString(_cursorIndexOfScorpioTomorrow);
        _item.scorpioTomorrow02 = _cursor.getString(_cursorIndexOfScorpioTomorrow02);
        _item.sagittariusYesterday = _cursor.getString(_cursorIndexOfSagittariusYesterday);
        _item.sagittariusToday = _cursor.getString(_cursorIndexOfSagittariusToday);
        _item.sagittariusTomorrow = _cursor.getString(_cursorIndexOfSagittariusTomorrow);
        _item.sagittariusTomorrow02 = _cursor.getString(_cursorIndexOfSagittariusTomorrow02);
        _item.capricornYesterday = _cursor.getString(_cursorIndexOfCapricornYesterday);
        _item.capricornToday = _cursor.getString(_cursorIndexOfCapricornToday);
        _item.capricornTomorrow = _cursor.getString(_cursorIndexOfCapricornTomorrow);
        _item.capricornTomorrow02 = _cursor.getString(_cursorIndexOfCapricornTomorrow02);
        _item.aquariusYesterday = _cursor.getString(_cursorIndexOfAquariusYesterday);
        _item.aquariusToday = _cursor.getString(_cursorIndexOfAquariusToday);
        _item.aquariusTomorrow = _cursor.getString(_cursorIndexOfAquariusTomorrow);
        _item.aquariusTomorrow02 = _cursor.getString(_cursorIndexOfAquariusTomorrow02);
        _item.piscesYesterday = _cursor.getString(_cursorIndexOfPiscesYesterday);
        _item.piscesToday = _cursor.getString(_cursorIndexOfPiscesToday);
        _item.piscesTomorrow = _cursor.getString(_cursorIndexOfPiscesTomorrow);
        _item.piscesTomorrow02 = _cursor.getString(_cursorIndexOfPiscesTomorrow02);
        // Appends in cursor order, which is whatever order SQLite produced for the unordered
        // select.
        _result.add(_item);
      }
      // The return value is computed before finally runs; closing the cursor afterwards does not
      // affect the list, because every value was already copied into plain Java strings.
      return _result;
    } finally {
      // Closes the cursor before returning the query to the pool. This also runs when a column
      // lookup throws, so no cursor is leaked on a schema mismatch.
      _cursor.close();
      // Returns the query object to the pool, where another call may reuse it, so it must not be
      // touched after this point.
      _statement.release();
    }
  }

  /**
   * Returns the first row whose dateYesterday equals the argument, or null when none matches.
   * Matching is exact string equality, so the argument must be written in exactly the same format
   * as the stored value.
   */
  @Override
  public ZodiakAPIResponse getRowYesterday(final String dates) {
    // LIMIT 1 with no ORDER BY means that if several rows share this date, one of them is returned
    // and the others are ignored; which one is up to SQLite.
    final String _sql = "select * from zodiak where dateYesterday = ? limit 1";
    // Acquires a pooled query sized for one argument, matching the single placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Placeholders are numbered from 1, so the only argument binds at position 1.
    int _argIndex = 1;
    // A null argument binds SQL NULL. Since `dateYesterday = NULL` is never true in SQL, a null
    // argument never matches any row, and the method then returns null even when rows with a NULL
    // dateYesterday exist.
    if (dates == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dates);
    }
    // The guard runs after binding but before the query executes. If it throws, the query object
    // is not returned to the pool, because the try block has not started yet.
    __db.assertNotSuspendingTransaction();
    // Executes the lookup. The cursor holds zero or one row because of LIMIT 1.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Resolves all 52 column indexes even when no row matched. A missing column therefore throws
      // here regardless of whether the date was found.
      final int _cursorIndexOfDateYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateYesterday");
      final int _cursorIndexOfDateToday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateToday");
      final int _cursorIndexOfDateTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow");
      final int _cursorIndexOfDateTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow02");
      final int _cursorIndexOfAriesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesYesterday");
      final int _cursorIndexOfAriesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesToday");
      final int _cursorIndexOfAriesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow");
      final int _cursorIndexOfAriesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow02");
      final int _cursorIndexOfTaurusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusYesterday");
      final int _cursorIndexOfTaurusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusToday");
      final int _cursorIndexOfTaurusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow");
      final int _cursorIndexOfTaurusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow02");
      final int _cursorIndexOfGeminiYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiYesterday");
      final int _cursorIndexOfGeminiToday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiToday");
      final int _cursorIndexOfGeminiTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow");
      final int _cursorIndexOfGeminiTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow02");
      final int _cursorIndexOfCancerYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerYesterday");
      final int _cursorIndexOfCancerToday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerToday");
      final int _cursorIndexOfCancerTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow");
      final int _cursorIndexOfCancerTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow02");
      final int _cursorIndexOfLeoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoYesterday");
      final int _cursorIndexOfLeoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoToday");
      final int _cursorIndexOfLeoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow");
      final int _cursorIndexOfLeoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow02");
      final int _cursorIndexOfVirgoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoYesterday");
      final int _cursorIndexOfVirgoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoToday");
      final int _cursorIndexOfVirgoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow");
      final int _cursorIndexOfVirgoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow02");
      final int _cursorIndexOfLibraYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraYesterday");
      final int _cursorIndexOfLibraToday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraToday");
      final int _cursorIndexOfLibraTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow");
      final int _cursorIndexOfLibraTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow02");
      final int _cursorIndexOfScorpioYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioYesterday");
      final int _cursorIndexOfScorpioToday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioToday");
      final int _cursorIndexOfScorpioTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow");
      final int _cursorIndexOfScorpioTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow02");
      final int _cursorIndexOfSagittariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusYesterday");
      final int _cursorIndexOfSagittariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusToday");
      final int _cursorIndexOfSagittariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow");
      final int _cursorIndexOfSagittariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow02");
      final int _cursorIndexOfCapricornYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornYesterday");
      final int _cursorIndexOfCapricornToday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornToday");
      final int _cursorIndexOfCapricornTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow");
      final int _cursorIndexOfCapricornTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow02");
      final int _cursorIndexOfAquariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusYesterday");
      final int _cursorIndexOfAquariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusToday");
      final int _cursorIndexOfAquariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow");
      final int _cursorIndexOfAquariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow02");
      final int _cursorIndexOfPiscesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesYesterday");
      final int _cursorIndexOfPiscesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesToday");
      final int _cursorIndexOfPiscesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow");
      final int _cursorIndexOfPiscesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow02");
      // Declared final without a value, so each branch of the if must assign it exactly once
      // before the return.
      final ZodiakAPIResponse _result;
      // moveToFirst returns false on an empty cursor, which is the only way this method produces
      // null; when it returns true, the cursor is positioned on the single matching row.
      if(_cursor.moveToFirst()) {
        _result = new ZodiakAPIResponse();
        // The date fields of the found row are copied as well, so the returned object also carries
        // the other three dates stored in the same row, not only the one matched.
        _result.dateYesterday = _cursor.getString(_cursorIndexOfDateYesterday);
        _result.dateToday = _cursor.getString(_cursorIndexOfDateToday);
        _result.dateTomorrow = _cursor.getString(_cursorIndexOfDateTomorrow);
        _result.dateTomorrow02 = _cursor.getString(_cursorIndexOfDateTomorrow02);
        _result.ariesYesterday = _cursor.getString(_cursorIndexOfAriesYesterday);
        _result.ariesToday = _cursor.getString(_cursorIndexOfAriesToday);
        _result.ariesTomorrow = _cursor.getString(_cursorIndexOfAriesTomorrow);
        _result.ariesTomorrow02 = _cursor.getString(_cursorIndexOfAriesTomorrow02);
        _result.taurusYesterday = _cursor.getString(_cursorIndexOfTaurusYesterday);
        _result.taurusToday = _cursor.getString(_cursorIndexOfTaurusToday);
        _result.taurusTomorrow = _cursor.getString(_cursorIndexOfTaurusTomorrow);
        _result.taurusTomorrow02 = _cursor.getString(_cursorIndexOfTaurusTomorrow02);
        _result.geminiYesterday = _cursor.getString(_cursorIndexOfGeminiYesterday);
        _result.geminiToday = _cursor.getString(_cursorIndexOfGeminiToday);
        _result.geminiTomorrow = _cursor.getString(_cursorIndexOfGeminiTomorrow);
        _result.geminiTomorrow02 = _cursor.getString(_cursorIndexOfGeminiTomorrow02);
        _result.cancerYesterday = _cursor.getString(_cursorIndexOfCancerYesterday);
        _result.cancerToday = _cursor.getString(_cursorIndexOfCancerToday);
        _result.cancerTomorrow = _cursor.getString(_cursorIndexOfCancerTomorrow);
        _result.cancerTomorrow02 = _cursor.getString(_cursorIndexOfCancerTomorrow02);
        _result.leoYesterday = _cursor.getString(_cursorIndexOfLeoYesterday);
        _result.leoToday = _cursor.getString(_cursorIndexOfLeoToday);
        _result.leoTomorrow = _cursor.getString(_cursorIndexOfLeoTomorrow);
        _result.leoTomorrow02 = _cursor.getString(_cursorIndexOfLeoTomorrow02);
        _result.virgoYesterday = _cursor.getString(_cursorIndexOfVirgoYesterday);
        _result.virgoToday = _cursor.getString(_cursorIndexOfVirgoToday);
        _result.virgoTomorrow = _cursor.getString(_cursorIndexOfVirgoTomorrow);
        _result.virgoTomorrow02 = _cursor.getString(_cursorIndexOfVirgoTomorrow02);
        _result.libraYesterday = _cursor.getString(_cursorIndexOfLibraYesterday);
        _result.libraToday = _cursor.getString(_cursorIndexOfLibraToday);
        _result.libraTomorrow = _cursor.getString(_cursorIndexOfLibraTomorrow);
        _result.libraTomorrow02 = _cursor.getString(_cursorIndexOfLibraTomorrow02);
        _result.scorpioYesterday = _cursor.getString(_cursorIndexOfScorpioYesterday);
        _result.scorpioToday = _cursor.getString(_cursorIndexOfScorpioToday);
        _result.scorpioTomorrow = _cursor.getString(_cursorIndexOfScorpioTomorrow);
        _result.scorpioTomorrow02 = _cursor.getString(_cursorIndexOfScorpioTomorrow02);
        _result.sagittariusYesterday = _cursor.getString(_cursorIndexOfSagittariusYesterday);
        _result.sagittariusToday = _cursor.getString(_cursorIndexOfSagittariusToday);
        _result.sagittariusTomorrow = _cursor.getString(_cursorIndexOfSagittariusTomorrow);
        _result.sagittariusTomorrow02 = _cursor.getString(_cursorIndexOfSagittariusTomorrow02);
        _result.capricornYesterday = _cursor.getString(_cursorIndexOfCapricornYesterday);
        _result.capricornToday = _cursor.getString(_cursorIndexOfCapricornToday);
        _result.capricornTomorrow = _cursor.getString(_cursorIndexOfCapricornTomorrow);
        _result.capricornTomorrow02 = _cursor.getString(_cursorIndexOfCapricornTomorrow02);
        _result.aquariusYesterday = _cursor.getString(_cursorIndexOfAquariusYesterday);
        _result.aquariusToday = _cursor.getString(_cursorIndexOfAquariusToday);
        _result.aquariusTomorrow = _cursor.getString(_cursorIndexOfAquariusTomorrow);
        _result.aquariusTomorrow02 = _cursor.getString(_cursorIndexOfAquariusTomorrow02);
        _result.piscesYesterday = _cursor.getString(_cursorIndexOfPiscesYesterday);
        _result.piscesToday = _cursor.getString(_cursorIndexOfPiscesToday);
        _result.piscesTomorrow = _cursor.getString(_cursorIndexOfPiscesTomorrow);
        _result.piscesTomorrow02 = _cursor.getString(_cursorIndexOfPiscesTomorrow02);
      } else {
        // No row matched the date, or the argument was null. Callers must handle this null result
        // before reading any field.
        _result = null;
      }
      // The returned object holds only copied strings, so it remains usable after the cursor is
      // closed in finally.
      return _result;
    } finally {
      // Closes the cursor and returns the query to the pool on every path, including a missing
      // column or a failed read.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same lookup as getRowYesterday, but matching the dateToday column. It returns the first
   * matching row or null, with the same null-argument and duplicate-date behaviour.
   */
  @Override
  public ZodiakAPIResponse getRowToday(final String dates) {
    // Only the column in this WHERE clause differs from the other lookups. Changing it changes
    // which of the four stored dates selects the row.
    final String _sql = "select * from zodiak where dateToday = ? limit 1";
    // One-argument pooled query, released in the finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding null here also makes the comparison unknown in SQL, so a null date always yields a
    // null result.
    if (dates == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dates);
    }
    // Blocking-use guard, checked before the cursor is opened.
    __db.assertNotSuspendingTransaction();
    // Opens the cursor without copying it and without a cancellation signal; closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // By-name index lookups; any absent column throws before a row is read.
      final int _cursorIndexOfDateYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateYesterday");
      final int _cursorIndexOfDateToday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateToday");
      final int _cursorIndexOfDateTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow");
      final int _cursorIndexOfDateTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow02");
      final int _cursorIndexOfAriesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesYesterday");
      final int _cursorIndexOfAriesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesToday");
      final int _cursorIndexOfAriesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow");
      final int _cursorIndexOfAriesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow02");
      final int _cursorIndexOfTaurusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusYesterday");
      final int _cursorIndexOfTaurusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusToday");
      final int _cursorIndexOfTaurusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow");
      final int _cursorIndexOfTaurusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow02");
      final int _cursorIndexOfGeminiYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiYesterday");
      final int _cursorIndexOfGeminiToday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiToday");
      final int _cursorIndexOfGeminiTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow");
      final int _cursorIndexOfGeminiTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow02");
      final int _cursorIndexOfCancerYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerYesterday");
      final int _cursorIndexOfCancerToday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerToday");
      final int _cursorIndexOfCancerTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow");
      final int _cursorIndexOfCancerTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow02");
      final int _cursorIndexOfLeoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoYesterday");
      final int _cursorIndexOfLeoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoToday");
      final int _cursorIndexOfLeoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow");
      final int _cursorIndexOfLeoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow02");
      final int _cursorIndexOfVirgoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoYesterday");
      final int _cursorIndexOfVirgoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoToday");
      final int _cursorIndexOfVirgoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow");
      final int _cursorIndexOfVirgoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow02");
      final int _cursorIndexOfLibraYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraYesterday");
      final int _cursorIndexOfLibraToday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraToday");
      final int _cursorIndexOfLibraTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow");
      final int _cursorIndexOfLibraTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow02");
      final int _cursorIndexOfScorpioYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioYesterday");
      final int _cursorIndexOfScorpioToday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioToday");
      final int _cursorIndexOfScorpioTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow");
      final int _cursorIndexOfScorpioTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow02");
      final int _cursorIndexOfSagittariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusYesterday");
      final int _cursorIndexOfSagittariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusToday");
      final int _cursorIndexOfSagittariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow");
      final int _cursorIndexOfSagittariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow02");
      final int _cursorIndexOfCapricornYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornYesterday");
      final int _cursorIndexOfCapricornToday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornToday");
      final int _cursorIndexOfCapricornTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow");
      final int _cursorIndexOfCapricornTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow02");
      final int _cursorIndexOfAquariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusYesterday");
      final int _cursorIndexOfAquariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusToday");
      final int _cursorIndexOfAquariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow");
      final int _cursorIndexOfAquariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow02");
      final int _cursorIndexOfPiscesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesYesterday");
      final int _cursorIndexOfPiscesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesToday");
      final int _cursorIndexOfPiscesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow");
      final int _cursorIndexOfPiscesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow02");
      // Assigned exactly once in one of the two branches below.
      final ZodiakAPIResponse _result;
      // False when no row has this dateToday, leading to the null branch.
      if(_cursor.moveToFirst()) {
        _result = new ZodiakAPIResponse();
        // Copies the whole row, so the result also includes yesterday, tomorrow and tomorrow02
        // text for every sign stored alongside this date.
        _result.dateYesterday = _cursor.getString(_cursorIndexOfDateYesterday);
        _result.dateToday = _cursor.getString(_cursorIndexOfDateToday);
        _result.dateTomorrow = _cursor.getString(_cursorIndexOfDateTomorrow);
        _result.dateTomorrow02 = _cursor.getString(_cursorIndexOfDateTomorrow02);
        _result.ariesYesterday = _cursor.getString(_cursorIndexOfAriesYesterday);
        _result.ariesToday = _cursor.getString(_cursorIndexOfAriesToday);
        _result.ariesTomorrow = _cursor.getString(_cursorIndexOfAriesTomorrow);
        _result.ariesTomorrow02 = _cursor.getString(_cursorIndexOfAriesTomorrow02);
        _result.taurusYesterday = _cursor.getString(_cursorIndexOfTaurusYesterday);
        _result.taurusToday = _cursor.getString(_cursorIndexOfTaurusToday);
        _result.taurusTomorrow = _cursor.getString(_cursorIndexOfTaurusTomorrow);
        _result.taurusTomorrow02 = _cursor.getString(_cursorIndexOfTaurusTomorrow02);
        _result.geminiYesterday = _cursor.getString(_cursorIndexOfGeminiYesterday);
        _result.geminiToday = _cursor.getString(_cursorIndexOfGeminiToday);
        _result.geminiTomorrow = _cursor.getString(_cursorIndexOfGeminiTomorrow);
        _result.geminiTomorrow02 = _cursor.getString(_cursorIndexOfGeminiTomorrow02);
        _result.cancerYesterday = _cursor.getString(_cursorIndexOfCancerYesterday);
        _result.cancerToday = _cursor.getString(_cursorIndexOfCancerToday);
        _result.cancerTomorrow = _cursor.getString(_cursorIndexOfCancerTomorrow);
        _result.cancerTomorrow02 = _cursor.getString(_cursorIndexOfCancerTomorrow02);
        _result.leoYesterday = _cursor.getString(_cursorIndexOfLeoYesterday);
        _result.leoToday = _cursor.getString(_cursorIndexOfLeoToday);
        _result.leoTomorrow = _cursor.getString(_cursorIndexOfLeoTomorrow);
        _result.leoTomorrow02 = _cursor.getString(_cursorIndexOfLeoTomorrow02);
        _result.virgoYesterday = _cursor.getString(_cursorIndexOfVirgoYesterday);
        _result.virgoToday = _cursor.getString(_cursorIndexOfVirgoToday);
        _result.virgoTomorrow = _cursor.getString(_cursorIndexOfVirgoTomorrow);
        _result.virgoTomorrow02 = _cursor.getString(_cursorIndexOfVirgoTomorrow02);
        _result.libraYesterday = _cursor.getString(_cursorIndexOfLibraYesterday);
        _result.libraToday = _cursor.getString(_cursorIndexOfLibraToday);
        _result.libraTomorrow = _cursor.getString(_cursorIndexOfLibraTomorrow);
        _result.libraTomorrow02 = _cursor.getString(_cursorIndexOfLibraTomorrow02);
        _result.scorpioYesterday = _cursor.getString(_cursorIndexOfScorpioYesterday);
        _result.scorpioToday = _cursor.getString(_cursorIndexOfScorpioToday);
        _result.scorpioTomorrow = _cursor.getString(_cursorIndexOfScorpioTomorrow);
        _result.scorpioTomorrow02 = _cursor.getString(_cursorIndexOfScorpioTomorrow02);
        _result.sagittariusYesterday = _cursor.getString(_cursorIndexOfSagittariusYesterday);
        _result.sagittariusToday = _cursor.getString(_cursorIndexOfSagittariusToday);
        _result.sagittariusTomorrow = _cursor.getString(_cursorIndexOfSagittariusTomorrow);
        _result.sagittariusTomorrow02 = _cursor.getString(_cursorIndexOfSagittariusTomorrow02);
        _result.capricornYesterday = _cursor.getString(_cursorIndexOfCapricornYesterday);
        _result.capricornToday = _cursor.getString(_cursorIndexOfCapricornToday);
        _result.capricornTomorrow = _cursor.getString(_cursorIndexOfCapricornTomorrow);
        _result.capricornTomorrow02 = _cursor.getString(_cursorIndexOfCapricornTomorrow02);
        _result.aquariusYesterday = _cursor.getString(_cursorIndexOfAquariusYesterday);
        _result.aquariusToday = _cursor.getString(_cursorIndexOfAquariusToday);
        _result.aquariusTomorrow = _cursor.getString(_cursorIndexOfAquariusTomorrow);
        _result.aquariusTomorrow02 = _cursor.getString(_cursorIndexOfAquariusTomorrow02);
        _result.piscesYesterday = _cursor.getString(_cursorIndexOfPiscesYesterday);
        _result.piscesToday = _cursor.getString(_cursorIndexOfPiscesToday);
        _result.piscesTomorrow = _cursor.getString(_cursorIndexOfPiscesTomorrow);
        _result.piscesTomorrow02 = _cursor.getString(_cursorIndexOfPiscesTomorrow02);
      } else {
        // No match for the given date, or a null argument.
        _result = null;
      }
      // The result is fully copied before the finally block closes the cursor.
      return _result;
    } finally {
      // Cleanup order matches the other reads: cursor closed first, then the query handed back to
      // the pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same lookup pattern as above, keyed on dateTomorrow. It returns the first matching row or
   * null.
   */
  @Override
  public ZodiakAPIResponse getRowTomorow(final String dates) {
    // The WHERE clause compares against dateTomorrow, the third date column, which is bound at
    // position 3 by the insert adapter.
    final String _sql = "select * from zodiak where dateTomorrow = ? limit 1";
    // Pooled query for a single argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument can never satisfy the equality, so it always produces null.
    if (dates == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dates);
    }
    // Blocking-use guard before querying.
    __db.assertNotSuspendingTransaction();
    // Cursor of at most one row, because of LIMIT 1.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes resolved by name. A schema missing any of the 52 columns throws here.
      final int _cursorIndexOfDateYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateYesterday");
      final int _cursorIndexOfDateToday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateToday");
      final int _cursorIndexOfDateTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow");
      final int _cursorIndexOfDateTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow02");
      final int _cursorIndexOfAriesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesYesterday");
      final int _cursorIndexOfAriesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesToday");
      final int _cursorIndexOfAriesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow");
      final int _cursorIndexOfAriesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow02");
      final int _cursorIndexOfTaurusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusYesterday");
      final int _cursorIndexOfTaurusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusToday");
      final int _cursorIndexOfTaurusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow");
      final int _cursorIndexOfTaurusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow02");
      final int _cursorIndexOfGeminiYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiYesterday");
      final int _cursorIndexOfGeminiToday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiToday");
      final int _cursorIndexOfGeminiTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow");
      final int _cursorIndexOfGeminiTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow02");
      final int _cursorIndexOfCancerYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerYesterday");
      final int _cursorIndexOfCancerToday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerToday");
      final int _cursorIndexOfCancerTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow");
      final int _cursorIndexOfCancerTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow02");
      final int _cursorIndexOfLeoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoYesterday");
      final int _cursorIndexOfLeoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoToday");
      final int _cursorIndexOfLeoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow");
      final int _cursorIndexOfLeoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow02");
      final int _cursorIndexOfVirgoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoYesterday");
      final int _cursorIndexOfVirgoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoToday");
      final int _cursorIndexOfVirgoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow");
      final int _cursorIndexOfVirgoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow02");
      final int _cursorIndexOfLibraYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraYesterday");
      final int _cursorIndexOfLibraToday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraToday");
      final int _cursorIndexOfLibraTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow");
      final int _cursorIndexOfLibraTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow02");
      final int _cursorIndexOfScorpioYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioYesterday");
      final int _cursorIndexOfScorpioToday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioToday");
      final int _cursorIndexOfScorpioTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow");
      final int _cursorIndexOfScorpioTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow02");
      final int _cursorIndexOfSagittariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusYesterday");
      final int _cursorIndexOfSagittariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusToday");
      final int _cursorIndexOfSagittariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow");
      final int _cursorIndexOfSagittariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow02");
      final int _cursorIndexOfCapricornYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornYesterday");
      final int _cursorIndexOfCapricornToday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornToday");
      final int _cursorIndexOfCapricornTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow");
      final int _cursorIndexOfCapricornTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow02");
      final int _cursorIndexOfAquariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusYesterday");
      final int _cursorIndexOfAquariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusToday");
      final int _cursorIndexOfAquariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow");
      final int _cursorIndexOfAquariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow02");
      final int _cursorIndexOfPiscesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesYesterday");
      final int _cursorIndexOfPiscesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesToday");
      final int _cursorIndexOfPiscesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow");
      final int _cursorIndexOfPiscesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow02");
      // Single assignment in one of the two branches below.
      final ZodiakAPIResponse _result;
      // Positions on the only possible row, or returns false when the date is not stored.
      if(_cursor.moveToFirst()) {
        _result = new ZodiakAPIResponse();
        // Every column is copied, matching the field list used by the other read methods.
        _result.dateYesterday = _cursor.getString(_cursorIndexOfDateYesterday);
        _result.dateToday = _cursor.getString(_cursorIndexOfDateToday);
        _result.dateTomorrow = _cursor.getString(_cursorIndexOfDateTomorrow);
        _result.dateTomorrow02 = _cursor.getString(_cursorIndexOfDateTomorrow02);
        _result.ariesYesterday = _cursor.getString(_cursorIndexOfAriesYesterday);
        _result.ariesToday = _cursor.getString(_cursorIndexOfAriesToday);
        _result.ariesTomorrow = _cursor.getString(_cursorIndexOfAriesTomorrow);
        _result.ariesTomorrow02 = _cursor.getString(_cursorIndexOfAriesTomorrow02);
        _result.taurusYesterday = _cursor.getString(_cursorIndexOfTaurusYesterday);
        _result.taurusToday = _cursor.getString(_cursorIndexOfTaurusToday);
        _result.taurusTomorrow = _cursor.getString(_cursorIndexOfTaurusTomorrow);
        _result.taurusTomorrow02 = _cursor.getString(_cursorIndexOfTaurusTomorrow02);
        _result.geminiYesterday = _cursor.getString(_cursorIndexOfGeminiYesterday);
        _result.geminiToday = _cursor.getString(_cursorIndexOfGeminiToday);
        _result.geminiTomorrow = _cursor.getString(_cursorIndexOfGeminiTomorrow);
        _result.geminiTomorrow02 = _cursor.getString(_cursorIndexOfGeminiTomorrow02);
        _result.cancerYesterday = _cursor.getString(_cursorIndexOfCancerYesterday);
        _result.cancerToday = _cursor.getString(_cursorIndexOfCancerToday);
        _result.cancerTomorrow = _cursor.getString(_cursorIndexOfCancerTomorrow);
        _result.cancerTomorrow02 = _cursor.getString(_cursorIndexOfCancerTomorrow02);
        _result.leoYesterday = _cursor.getString(_cursorIndexOfLeoYesterday);
        _result.leoToday = _cursor.getString(_cursorIndexOfLeoToday);
        _result.leoTomorrow = _cursor.getString(_cursorIndexOfLeoTomorrow);
        _result.leoTomorrow02 = _cursor.getString(_cursorIndexOfLeoTomorrow02);
        _result.virgoYesterday = _cursor.getString(_cursorIndexOfVirgoYesterday);
        _result.virgoToday = _cursor.getString(_cursorIndexOfVirgoToday);
        _result.virgoTomorrow = _cursor.getString(_cursorIndexOfVirgoTomorrow);
        _result.virgoTomorrow02 = _cursor.getString(_cursorIndexOfVirgoTomorrow02);
        _result.libraYesterday = _cursor.getString(_cursorIndexOfLibraYesterday);
        _result.libraToday = _cursor.getString(_cursorIndexOfLibraToday);
        _result.libraTomorrow = _cursor.getString(_cursorIndexOfLibraTomorrow);
        _result.libraTomorrow02 = _cursor.getString(_cursorIndexOfLibraTomorrow02);
        _result.scorpioYesterday = _cursor.getString(_cursorIndexOfScorpioYesterday);
        _result.scorpioToday = _cursor.getString(_cursorIndexOfScorpioToday);
        _result.scorpioTomorrow = _cursor.getString(_cursorIndexOfScorpioTomorrow);
        _result.scorpioTomorrow02 = _cursor.getString(_cursorIndexOfScorpioTomorrow02);
        _result.sagittariusYesterday = _cursor.getString(_cursorIndexOfSagittariusYesterday);
        _result.sagittariusToday = _cursor.getString(_cursorIndexOfSagittariusToday);
        _result.sagittariusTomorrow = _cursor.getString(_cursorIndexOfSagittariusTomorrow);
        _result.sagittariusTomorrow02 = _cursor.getString(_cursorIndexOfSagittariusTomorrow02);
        _result.capricornYesterday = _cursor.getString(_cursorIndexOfCapricornYesterday);
        _result.capricornToday = _cursor.getString(_cursorIndexOfCapricornToday);
        _result.capricornTomorrow = _cursor.getString(_cursorIndexOfCapricornTomorrow);
        _result.capricornTomorrow02 = _cursor.getString(_cursorIndexOfCapricornTomorrow02);
        _result.aquariusYesterday = _cursor.getString(_cursorIndexOfAquariusYesterday);
        _result.aquariusToday = _cursor.getString(_cursorIndexOfAquariusToday);
        _result.aquariusTomorrow = _cursor.getString(_cursorIndexOfAquariusTomorrow);
        _result.aquariusTomorrow02 = _cursor.getString(_cursorIndexOfAquariusTomorrow02);
        _result.piscesYesterday = _cursor.getString(_cursorIndexOfPiscesYesterday);
        _result.piscesToday = _cursor.getString(_cursorIndexOfPiscesToday);
        _result.piscesTomorrow = _cursor.getString(_cursorIndexOfPiscesTomorrow);
        _result.piscesTomorrow02 = _cursor.getString(_cursorIndexOfPiscesTomorrow02);
      } else {
        // No row with this dateTomorrow.
        _result = null;
      }
      // Returned object is detached from the cursor.
      return _result;
    } finally {
      // Always closes the cursor and releases the pooled query, even on an exception.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same lookup pattern, keyed on dateTomorrow02, the fourth date column. It returns the first
   * matching row or null.
   */
  @Override
  public ZodiakAPIResponse getRowTomorow02(final String dates) {
    // Compares against dateTomorrow02, which the insert adapter binds at position 4.
    final String _sql = "select * from zodiak where dateTomorrow02 = ? limit 1";
    // One-argument pooled query, released below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Null never matches through `=`, so a null argument returns null.
    if (dates == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dates);
    }
    // Blocking-use guard before the cursor exists.
    __db.assertNotSuspendingTransaction();
    // Runs the lookup, yielding zero or one row.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // By-name lookups, so the read does not depend on the physical column order of the table.
      final int _cursorIndexOfDateYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateYesterday");
      final int _cursorIndexOfDateToday = CursorUtil.getColumnIndexOrThrow(_cursor, "dateToday");
      final int _cursorIndexOfDateTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow");
      final int _cursorIndexOfDateTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTomorrow02");
      final int _cursorIndexOfAriesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesYesterday");
      final int _cursorIndexOfAriesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesToday");
      final int _cursorIndexOfAriesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow");
      final int _cursorIndexOfAriesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "ariesTomorrow02");
      final int _cursorIndexOfTaurusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusYesterday");
      final int _cursorIndexOfTaurusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusToday");
      final int _cursorIndexOfTaurusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow");
      final int _cursorIndexOfTaurusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "taurusTomorrow02");
      final int _cursorIndexOfGeminiYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiYesterday");
      final int _cursorIndexOfGeminiToday = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiToday");
      final int _cursorIndexOfGeminiTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow");
      final int _cursorIndexOfGeminiTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "geminiTomorrow02");
      final int _cursorIndexOfCancerYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerYesterday");
      final int _cursorIndexOfCancerToday = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerToday");
      final int _cursorIndexOfCancerTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow");
      final int _cursorIndexOfCancerTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "cancerTomorrow02");
      final int _cursorIndexOfLeoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoYesterday");
      final int _cursorIndexOfLeoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "leoToday");
      final int _cursorIndexOfLeoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow");
      final int _cursorIndexOfLeoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "leoTomorrow02");
      final int _cursorIndexOfVirgoYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoYesterday");
      final int _cursorIndexOfVirgoToday = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoToday");
      final int _cursorIndexOfVirgoTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow");
      final int _cursorIndexOfVirgoTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "virgoTomorrow02");
      final int _cursorIndexOfLibraYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraYesterday");
      final int _cursorIndexOfLibraToday = CursorUtil.getColumnIndexOrThrow(_cursor, "libraToday");
      final int _cursorIndexOfLibraTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow");
      final int _cursorIndexOfLibraTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "libraTomorrow02");
      final int _cursorIndexOfScorpioYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioYesterday");
      final int _cursorIndexOfScorpioToday = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioToday");
      final int _cursorIndexOfScorpioTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow");
      final int _cursorIndexOfScorpioTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "scorpioTomorrow02");
      final int _cursorIndexOfSagittariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusYesterday");
      final int _cursorIndexOfSagittariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusToday");
      final int _cursorIndexOfSagittariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow");
      final int _cursorIndexOfSagittariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "sagittariusTomorrow02");
      final int _cursorIndexOfCapricornYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornYesterday");
      final int _cursorIndexOfCapricornToday = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornToday");
      final int _cursorIndexOfCapricornTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow");
      final int _cursorIndexOfCapricornTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "capricornTomorrow02");
      final int _cursorIndexOfAquariusYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusYesterday");
      final int _cursorIndexOfAquariusToday = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusToday");
      final int _cursorIndexOfAquariusTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow");
      final int _cursorIndexOfAquariusTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "aquariusTomorrow02");
      final int _cursorIndexOfPiscesYesterday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesYesterday");
      final int _cursorIndexOfPiscesToday = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesToday");
      final int _cursorIndexOfPiscesTomorrow = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow");
      final int _cursorIndexOfPiscesTomorrow02 = CursorUtil.getColumnIndexOrThrow(_cursor, "piscesTomorrow02");
      // Assigned once in either branch below.
      final ZodiakAPIResponse _result;
      // False when no stored row has this dateTomorrow02 value.
      if(_cursor.moveToFirst()) {
        _result = new ZodiakAPIResponse();
        // Copies all four dates and all 48 sign columns into a fresh object.
        _result.dateYesterday = _cursor.getString(_cursorIndexOfDateYesterday);
        _result.dateToday = _cursor.getString(_cursorIndexOfDateToday);
        _result.dateTomorrow = _cursor.getString(_cursorIndexOfDateTomorrow);
        _result.dateTomorrow02 = _cursor.getString(_cursorIndexOfDateTomorrow02);
        _result.ariesYesterday = _cursor.getString(_cursorIndexOfAriesYesterday);
        _result.ariesToday = _cursor.getString(_cursorIndexOfAriesToday);
        _result.ariesTomorrow = _cursor.getString(_cursorIndexOfAriesTomorrow);
        _result.ariesTomorrow02 = _cursor.getString(_cursorIndexOfAriesTomorrow02);
        _result.taurusYesterday = _cursor.getString(_cursorIndexOfTaurusYesterday);
        _result.taurusToday = _cursor.getString(_cursorIndexOfTaurusToday);
        _result.taurusTomorrow = _cursor.getString(_cursorIndexOfTaurusTomorrow);
        _result.taurusTomorrow02 = _cursor.getString(_cursorIndexOfTaurusTomorrow02);
        _result.geminiYesterday = _cursor.getString(_cursorIndexOfGeminiYesterday);
        _result.geminiToday = _cursor.getString(_cursorIndexOfGeminiToday);
        _result.geminiTomorrow = _cursor.getString(_cursorIndexOfGeminiTomorrow);
        _result.geminiTomorrow02 = _cursor.getString(_cursorIndexOfGeminiTomorrow02);
        _result.cancerYesterday = _cursor.getString(_cursorIndexOfCancerYesterday);
        _result.cancerToday = _cursor.getString(_cursorIndexOfCancerToday);
        _result.cancerTomorrow = _cursor.getString(_cursorIndexOfCancerTomorrow);
        _result.cancerTomorrow02 = _cursor.getString(_cursorIndexOfCancerTomorrow02);
        _result.leoYesterday = _cursor.getString(_cursorIndexOfLeoYesterday);
        _result.leoToday = _cursor.getString(_cursorIndexOfLeoToday);
        _result.leoTomorrow = _cursor.getString(_cursorIndexOfLeoTomorrow);
        _result.leoTomorrow02 = _cursor.getString(_cursorIndexOfLeoTomorrow02);
        _result.virgoYesterday = _cursor.getString(_cursorIndexOfVirgoYesterday);
        _result.virgoToday = _cursor.getString(_cursorIndexOfVirgoToday);
        _result.virgoTomorrow = _cursor.getString(_cursorIndexOfVirgoTomorrow);
        _result.virgoTomorrow02 = _cursor.getString(_cursorIndexOfVirgoTomorrow02);
        _result.libraYesterday = _cursor.getString(_cursorIndexOfLibraYesterday);
        _result.libraToday = _cursor.getString(_cursorIndexOfLibraToday);
        _result.libraTomorrow = _cursor.getString(_cursorIndexOfLibraTomorrow);
        _result.libraTomorrow02 = _cursor.getString(_cursorIndexOfLibraTomorrow02);
        _result.scorpioYesterday = _cursor.getString(_cursorIndexOfScorpioYesterday);
        _result.scorpioToday = _cursor.getString(_cursorIndexOfScorpioToday);
        _result.scorpioTomorrow = _cursor.getString(_cursorIndexOfScorpioTomorrow);
        _result.scorpioTomorrow02 = _cursor.getString(_cursorIndexOfScorpioTomorrow02);
        _result.sagittariusYesterday = _cursor.getString(_cursorIndexOfSagittariusYesterday);
        _result.sagittariusToday = _cursor.getString(_cursorIndexOfSagittariusToday);
        _result.sagittariusTomorrow = _cursor.getString(_cursorIndexOfSagittariusTomorrow);
        _result.sagittariusTomorrow02 = _cursor.getString(_cursorIndexOfSagittariusTomorrow02);
        _result.capricornYesterday = _cursor.getString(_cursorIndexOfCapricornYesterday);
        _result.capricornToday = _cursor.getString(_cursorIndexOfCapricornToday);
        _result.capricornTomorrow = _cursor.getString(_cursorIndexOfCapricornTomorrow);
        _result.capricornTomorrow02 = _cursor.getString(_cursorIndexOfCapricornTomorrow02);
        _result.aquariusYesterday = _cursor.getString(_cursorIndexOfAquariusYesterday);
        _result.aquariusToday = _cursor.getString(_cursorIndexOfAquariusToday);
        _result.aquariusTomorrow = _cursor.getString(_cursorIndexOfAquariusTomorrow);
        _result.aquariusTomorrow02 = _cursor.getString(_cursorIndexOfAquariusTomorrow02);
        _result.piscesYesterday = _cursor.getString(_cursorIndexOfPiscesYesterday);
        _result.piscesToday = _cursor.getString(_cursorIndexOfPiscesToday);
        _result.piscesTomorrow = _cursor.getString(_cursorIndexOfPiscesTomorrow);
        _result.piscesTomorrow02 = _cursor.getString(_cursorIndexOfPiscesTomorrow02);
      } else {
        // No matching row, or a null argument.
        _result = null;
      }
      // Values are already copied, so closing the cursor afterwards is harmless to the result.
      return _result;
    } finally {
      // Cursor closed and query released on every exit path.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns how many rows the table holds, using SQLite's count so no row data is copied. An empty
   * table gives 0.
   */
  @Override
  public int coutAll() {
    // An aggregate without GROUP BY always yields exactly one row, even for an empty table, where
    // the count is 0.
    final String _sql = "select count(*) from zodiak";
    // Pooled query with no arguments, released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Blocking-use guard before querying.
    __db.assertNotSuspendingTransaction();
    // Runs the count, yielding a cursor with a single row and a single column.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // For this aggregate the first row always exists, so the else branch is not reached in
      // practice; it still assigns 0 so the final variable is set on every path.
      if(_cursor.moveToFirst()) {
        // Reads column 0, the only column in the result. Using getInt limits the value to the
        // range of a Java int.
        _result = _cursor.getInt(0);
      } else {
        // Fallback when the cursor is empty, reported as zero rows.
        _result = 0;
      }
      // The count is a primitive copy, so it is unaffected by closing the cursor.
      return _result;
    } finally {
      // Closes the cursor, then returns the query to the pool, matching every other read in this
      // class.
      _cursor.close();
      _statement.release();
    }
  }
}
