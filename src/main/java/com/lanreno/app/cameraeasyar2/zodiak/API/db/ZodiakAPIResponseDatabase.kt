/*
 * Room database whose only entity is the zodiak response, exposing its DAO, at schema version 1
 * with no exported schema.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.lanreno.app.cameraeasyar2.zodiak.API.ZodiakAPIResponse

@Database(
    entities = arrayOf(ZodiakAPIResponse::class),
    version = 1,
    exportSchema = false
)
abstract class ZodiakAPIResponseDatabase : RoomDatabase() {
    abstract fun getDao(): ZodiakAPIResponseDao
}
