/*
 * Suspending Room queries over cached_dance_videos that mirror the audio DAO but are keyed by the
 * videoTitle string, so two videos sharing a title occupy one row.
 */
package com.example.jumai.download

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedDanceVideoDao {

    /**
     * A NULL lastPlayedDate sorts lowest in SQLite, so unplayed videos come last.
     */
    @Query("SELECT * FROM cached_dance_videos ORDER BY lastPlayedDate DESC LIMIT :limit")
    suspend fun getRecentlyPlayed(limit: Int): List<CachedDanceVideoEntity>

    @Query("SELECT * FROM cached_dance_videos ORDER BY playCount DESC LIMIT :limit")
    suspend fun getMostPlayed(limit: Int): List<CachedDanceVideoEntity>

    @Query("SELECT * FROM cached_dance_videos WHERE videoTitle = :videoTitle")
    suspend fun getCachedVideo(videoTitle: String): CachedDanceVideoEntity?

    @Query("SELECT * FROM cached_dance_videos WHERE danceCategory = :category ORDER BY lastPlayedDate DESC")
    suspend fun getCachedVideosByCategory(category: String): List<CachedDanceVideoEntity>

    @Query("SELECT * FROM cached_dance_videos ORDER BY lastPlayedDate DESC")
    suspend fun getAllCachedVideos(): List<CachedDanceVideoEntity>

    /**
     * Returns null rather than zero when the table is empty.
     */
    @Query("SELECT SUM(fileSize) FROM cached_dance_videos")
    suspend fun getTotalCacheSize(): Long?

    @Query("SELECT COUNT(*) FROM cached_dance_videos")
    suspend fun getCachedVideoCount(): Int

    /**
     * An existing row with the same title is replaced wholesale, and playCount takes whatever the
     * new entity carries, zero by default.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCachedVideo(cachedVideo: CachedDanceVideoEntity)

    /**
     * Touches only an existing row; an unknown title changes nothing.
     */
    @Query("UPDATE cached_dance_videos SET lastPlayedDate = :timestamp, playCount = playCount + 1 WHERE videoTitle = :videoTitle")
    suspend fun updatePlayInfo(videoTitle: String, timestamp: Long)

    @Query("DELETE FROM cached_dance_videos WHERE videoTitle = :videoTitle")
    suspend fun deleteCachedVideo(videoTitle: String)

    @Query("DELETE FROM cached_dance_videos")
    suspend fun clearAllCache()
}
