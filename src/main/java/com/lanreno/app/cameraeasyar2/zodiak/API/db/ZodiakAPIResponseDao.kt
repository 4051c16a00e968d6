package com.lanreno.app.cameraeasyar2.zodiak.API.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse

@Dao
interface ZodiakAPIResponseDao {

    @Query("SELECT * FROM ZodiakAPIResponse")
    fun selectAll(): List<ZodiakAPIResponse>

    /**
     * A row whose primary key already exists is replaced instead of aborting the whole insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg results: ZodiakAPIResponse)

    @Query("Delete FROM ZodiakAPIResponse")
    fun deleteAll()

    /**
     * Matches day exactly. If several rows share that day, the highest id wins, and it returns
     * null when none match.
     */
    @Query("SELECT * FROM ZodiakAPIResponse WHERE day = :today ORDER BY id DESC LIMIT 1")
    fun getRowToday(today: String): ZodiakAPIResponse?

    @Query("SELECT * FROM ZodiakAPIResponse WHERE day = :today + 1 ORDER BY id DESC LIMIT 1")
    fun getRowTomorow02(today: String): ZodiakAPIResponse?

    @Query("SELECT * FROM ZodiakAPIResponse WHERE day = :today ORDER BY id DESC LIMIT 1")
    fun getRowTomorow(today: String): ZodiakAPIResponse?

    @Query("SELECT * FROM ZodiakAPIResponse WHERE day = :today ORDER BY id DESC LIMIT 1")
    fun getRowYesterday(today: String): ZodiakAPIResponse?

    @Query("SELECT COUNT() from ZodiakAPIResponse")
    fun coutAll(): Int

}
