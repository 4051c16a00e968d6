/*
 * Room DAO for the zodiak table: it lists, bulk-inserts, clears and counts rows, and fetches at
 * most one row matching a given string in one of four date columns.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse

@Dao
interface ZodiakAPIResponseDao {

    /**
     * There is no ORDER BY, so row order is not guaranteed.
     */
    @Query("select * from zodiak")
    fun selectAll(): List<ZodiakAPIResponse>

    /**
     * A row that conflicts with an existing one replaces it instead of aborting the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg results: ZodiakAPIResponse)

    @Query("delete from zodiak")
    fun deleteAll()

    /**
     * Matches the row's date of that day exactly (dateToday is unique), or null when none match.
     */
    @Query("select * from zodiak where dateToday = :today limit 1")
    fun getRowToday(today: String): ZodiakAPIResponse?

    @Query("select * from zodiak where dateTomorrow02 = :today limit 1")
    fun getRowTomorow02(today: String): ZodiakAPIResponse?

    @Query("select * from zodiak where dateTomorrow = :today limit 1")
    fun getRowTomorow(today: String): ZodiakAPIResponse?

    @Query("select * from zodiak where dateYesterday = :today limit 1")
    fun getRowYesterday(today: String): ZodiakAPIResponse?

    @Query("select count(*) from zodiak")
    fun coutAll(): Int

}
