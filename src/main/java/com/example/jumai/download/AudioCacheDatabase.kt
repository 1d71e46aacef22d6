/*
 * Room database holding only the cached_audios table at schema version 1, exposing its DAO.
 */
package com.example.jumai.download

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [CachedAudioEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AudioCacheDatabase : RoomDatabase() {
    abstract fun cachedAudioDao(): CachedAudioDao
}
