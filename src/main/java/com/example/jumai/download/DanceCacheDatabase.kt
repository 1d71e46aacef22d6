/*
 * Room database with only the cached_dance_videos table at schema version 1, exposing its DAO.
 */
package com.example.jumai.download

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [CachedDanceVideoEntity::class],
    version = 1,
    exportSchema = false
)
abstract class DanceCacheDatabase : RoomDatabase() {
    abstract fun cachedDanceVideoDao(): CachedDanceVideoDao
}
