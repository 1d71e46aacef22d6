/*
 * Suspending Room queries over the cached_audios table, keyed by audioId: listings by recency or
 * play count, single lookup, size and count totals, upsert, play tracking and deletion.
 */
package com.example.jumai.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedAudioDao {

    /**
     * SQLite sorts NULL lowest, so rows never played (null lastPlayedDate) come last in descending
     * order.
     */
    @Query("SELECT * FROM cached_audios ORDER BY lastPlayedDate DESC LIMIT :limit")
    suspend fun getRecentlyPlayed(limit: Int): List<CachedAudioEntity>

    @Query("SELECT * FROM cached_audios ORDER BY playCount DESC LIMIT :limit")
    suspend fun getMostPlayed(limit: Int): List<CachedAudioEntity>

    @Query("SELECT * FROM cached_audios WHERE audioId = :audioId")
    suspend fun getCachedAudio(audioId: Int): CachedAudioEntity?

    @Query("SELECT * FROM cached_audios WHERE category = :category ORDER BY lastPlayedDate DESC")
    suspend fun getCachedAudiosByCategory(category: String): List<CachedAudioEntity>

    @Query("SELECT * FROM cached_audios ORDER BY lastPlayedDate DESC")
    suspend fun getAllCachedAudios(): List<CachedAudioEntity>

    /**
     * SUM yields NULL on an empty table, hence the nullable Long.
     */
    @Query("SELECT SUM(fileSize) FROM cached_audios")
    suspend fun getTotalCacheSize(): Long?

    @Query("SELECT COUNT(*) FROM cached_audios")
    suspend fun getCachedAudioCount(): Int

    /**
     * REPLACE deletes any row with the same audioId and inserts this one, so its playCount and
     * lastPlayedDate overwrite the stored values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCachedAudio(cachedAudio: CachedAudioEntity)

    @Query("UPDATE cached_audios SET lastPlayedDate = :timestamp, playCount = playCount + 1 WHERE audioId = :audioId")
    suspend fun updatePlayInfo(audioId: Int, timestamp: Long)

    @Query("DELETE FROM cached_audios WHERE audioId = :audioId")
    suspend fun deleteCachedAudio(audioId: Int)

    @Query("DELETE FROM cached_audios")
    suspend fun clearAllCache()
}
