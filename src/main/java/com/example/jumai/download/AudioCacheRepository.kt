/*
 * Keeps a Room-backed index of downloaded audio files, mapping each audio id to a local path,
 * display metadata, play count and timestamps. One repository instance is built lazily through the
 * companion object, which also opens the database. Most methods move to the IO dispatcher and
 * delegate to the shared DAO. Removal methods delete the file on disk first and then the row,
 * while cleanupBrokenCache works the other way and drops rows whose file has vanished. Some
 * lookups catch errors and return false or null, whereas the other methods let DAO exceptions
 * reach the caller.
 */
package com.example.jumai.download

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.jumai.data.model.AudioCategory
import com.example.jumai.data.model.AudioEffect
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from getInstance and keep the context passed
 * on that first call.
 */
class AudioCacheRepository private constructor(
    private val database: AudioCacheDatabase,
    private val context: Context
) {
    /**
     * The DAO is fetched once, and every method of this instance reads and writes through it.
     */
    private val cachedAudioDao: CachedAudioDao = database.cachedAudioDao()

    /**
     * 检查音频是否已缓存
     */
    suspend fun isAudioCached(audioId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Only the row is checked, not the file, so a row whose file was removed elsewhere
                // still answers true until cleanupBrokenCache deletes it.
                cachedAudioDao.getCachedAudio(audioId) != null
            } catch (e: Exception) {
                // A failed lookup is reported as not cached rather than thrown.
                Log.e("AudioCacheRepository", "检查缓存状态失败: audioId=$audioId, error=${e.message}")
                false
            }
        }
    }

    /**
     * 获取缓存的音频路径
     */
    suspend fun getCachedAudioPath(audioId: Int): String? {
        return withContext(Dispatchers.IO) {
            try {
                // The stored path is returned as it is, with no check that the file still exists.
                cachedAudioDao.getCachedAudio(audioId)?.localPath
            } catch (e: Exception) {
                Log.e("AudioCacheRepository", "获取缓存路径失败: audioId=$audioId, error=${e.message}")
                null
            }
        }
    }

    /**
     * 保存音频缓存路径
     */
    suspend fun saveAudioPath(audioId: Int, localPath: String) {
        withContext(Dispatchers.IO) {
            try {
                val existing = cachedAudioDao.getCachedAudio(audioId)
                if (existing != null) {
                    // The copy changes only the path, so play count, dates and metadata carry over
                    // into the insert.
                    val updated = existing.copy(localPath = localPath)
                    cachedAudioDao.insertCachedAudio(updated)
                    Log.d("AudioCacheRepository", "更新缓存路径: audioId=$audioId, path=$localPath")
                } else {
                    // A path saved without prior metadata gets placeholder values: empty URL,
                    // category and name "Unknown"; the size is the file's, so getCacheStats counts
                    // it.
                    val cachedAudio = CachedAudioEntity(
                        audioId = audioId,
                        audioUrl = "",
                        fileName = try {
                            // With no slash the whole path is kept, e.g. "/files/rain.mp3" gives
                            // "rain.mp3" and "rain.mp3" stays "rain.mp3".
                            localPath.substringAfterLast("/")
                        } catch (e: Exception) {
                            "audio_$audioId.mp3"
                        },
                        localPath = localPath,
                        fileSize = File(localPath).length(),
                        downloadDate = System.currentTimeMillis(),
                        lastPlayedDate = null,
                        playCount = 0,
                        category = "Unknown",
                        name = "Unknown",
                        icon = "🎵"
                    )
                    cachedAudioDao.insertCachedAudio(cachedAudio)
                    Log.d("AudioCacheRepository", "保存新缓存路径: audioId=$audioId, path=$localPath")
                }
            } catch (e: Exception) {
                // Errors are only logged, so the caller cannot tell whether the path was saved.
                Log.e("AudioCacheRepository", "保存缓存路径失败: audioId=$audioId, path=$localPath, error=${e.message}")
            }
        }
    }

    /**
     * 添加缓存音频信息
     */
    suspend fun addCachedAudio(
        audioId: Int,
        audioUrl: String,
        fileName: String,
        localPath: String,
        fileSize: Long,
        category: String,
        name: String,
        icon: String
    ) {
        withContext(Dispatchers.IO) {
            // Unlike saveAudioPath, this never reads an existing row: play count restarts at 0 and
            // the last-played date is cleared.
            val cachedAudio = CachedAudioEntity(
                audioId = audioId,
                audioUrl = audioUrl,
                fileName = fileName,
                localPath = localPath,
                fileSize = fileSize,
                downloadDate = System.currentTimeMillis(),
                lastPlayedDate = null,
                playCount = 0,
                category = category,
                name = name,
                icon = icon
            )
            cachedAudioDao.insertCachedAudio(cachedAudio)
        }
    }

    /**
     * 获取所有缓存的音频
     */
    suspend fun getAllCachedAudios(): List<CachedAudioEntity> {
        // There is no dispatcher switch here, unlike most methods, so the DAO call runs in the
        // caller's coroutine context.
        return cachedAudioDao.getAllCachedAudios()
    }

    /**
     * 按分类获取缓存音频
     */
    suspend fun getCachedAudiosByCategory(category: String): List<CachedAudioEntity> {
        return cachedAudioDao.getCachedAudiosByCategory(category)
    }

    /**
     * 删除缓存音频
     */
    suspend fun removeCachedAudio(audioId: Int) {
        withContext(Dispatchers.IO) {
            // 获取缓存信息
            val cached = cachedAudioDao.getCachedAudio(audioId)
            
            // 删除本地文件
            cached?.localPath?.let { path ->
                val file = File(path)
                // The result of delete is ignored, and the row is removed even if the file stays.
                file.delete()
            }
            
            // 从数据库中删除记录
            cachedAudioDao.deleteCachedAudio(audioId)
        }
    }

    /**
     * 清空所有缓存
     */
    suspend fun clearAllCache() {
        withContext(Dispatchers.IO) {
            // 获取所有缓存文件
            val allCached = cachedAudioDao.getAllCachedAudios()
            
            // 删除所有缓存文件
            allCached.forEach { cached ->
                val file = File(cached.localPath)
                // Files are deleted before the rows are cleared, because their paths are read from
                // those rows.
                file.delete()
            }
            
            // 清空数据库记录
            cachedAudioDao.clearAllCache()
        }
    }

    /**
     * 更新音频播放信息
     */
    suspend fun updatePlayInfo(audioId: Int) {
        withContext(Dispatchers.IO) {
            // The play time is the wall clock at the moment of this call.
            cachedAudioDao.updatePlayInfo(audioId, System.currentTimeMillis())
        }
    }

    /**
     * 获取最近播放的音频
     */
    suspend fun getRecentlyPlayed(limit: Int = 10): List<CachedAudioEntity> {
        return withContext(Dispatchers.IO) {
            cachedAudioDao.getRecentlyPlayed(limit)
        }
    }

    /**
     * 获取播放次数最多的音频
     */
    suspend fun getMostPlayed(limit: Int = 10): List<CachedAudioEntity> {
        return withContext(Dispatchers.IO) {
            cachedAudioDao.getMostPlayed(limit)
        }
    }

    /**
     * 获取缓存统计信息
     */
    suspend fun getCacheStats(): CacheStats {
        return withContext(Dispatchers.IO) {
            // A null total, as with an empty table, becomes 0, so stats for an empty cache are (0,
            // 0).
            val totalSize = cachedAudioDao.getTotalCacheSize() ?: 0L
            val totalCount = cachedAudioDao.getCachedAudioCount()
            CacheStats(totalSize, totalCount)
        }
    }

    /**
     * 清理损坏的缓存文件
     */
    suspend fun cleanupBrokenCache(): Int {
        return withContext(Dispatchers.IO) {
            val allCached = cachedAudioDao.getAllCachedAudios()
            var cleanedCount = 0
            
            allCached.forEach { cached ->
                val file = File(cached.localPath)
                // Only rows with a missing file are dropped; e.g. five rows with two missing files
                // returns 2 and keeps the other three.
                if (!file.exists()) {
                    cachedAudioDao.deleteCachedAudio(cached.audioId)
                    cleanedCount++
                }
            }
            
            cleanedCount
        }
    }

    /**
     * 验证缓存目录
     */
    suspend fun validateCacheDirectory() {
        withContext(Dispatchers.IO) {
            // 确保下载管理器已初始化
            AudioDownloadManager.initialize(context)
        }
    }

    /**
     * 将CachedAudioEntity转换为AudioEffect
     */
    fun CachedAudioEntity.toAudioEffect(): AudioEffect {
        // A stored constant name is taken as it is; any other text, including the "Unknown"
        // placeholder written by saveAudioPath, goes through fromString.
        val audioCategory = AudioCategory.entries.find { it.name == this.category }
            ?: AudioCategory.fromString(this.category)
        // Duration is fixed at "00:00" and plays mirrors the stored play count, since the entity
        // holds no duration.
        return AudioEffect(
            id = this.audioId,
            name = this.name,
            duration = "00:00",
            description = "", // Room实体不存储描述
            category = audioCategory,
            plays = this.playCount,
            icon = this.icon,
            audioUrl = this.audioUrl
        )
    }

    companion object {
        /**
         * Volatile makes a reference written inside the lock visible to the unlocked first check
         * in getInstance.
         */
        @Volatile
        private var INSTANCE: AudioCacheRepository? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): AudioCacheRepository {
            // Double-checked locking: the second null check inside the lock stops two threads from
            // each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createDatabase(context).also { INSTANCE = it }
            }
        }

        /**
         * 创建数据库实例
         */
        private fun createDatabase(context: Context): AudioCacheRepository {
            // The database uses the application context, so it is not tied to the lifetime of the
            // caller's context.
            val database = Room.databaseBuilder(
                context.applicationContext,
                AudioCacheDatabase::class.java,
                "audio_cache_database"
            )
            .fallbackToDestructiveMigration() // 如果版本不匹配，销毁并重建数据库
            .addCallback(object : RoomDatabase.Callback() {
                // The callbacks only log and do not change the database.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    super.onCreate(db)
                    Log.d("AudioCacheRepository", "🗄️ 数据库创建成功")
                }

                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)
                    Log.d("AudioCacheRepository", "🗄️ 数据库打开成功，版本: ${db.version}")
                }

                override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                    super.onDestructiveMigration(db)
                    Log.w("AudioCacheRepository", "⚠️ 执行破坏性迁移，数据将被清除")
                }
            })
            .build()

            // The repository keeps the context it was given, not the application context.
            return AudioCacheRepository(database, context)
        }

        /**
         * 清除单例实例
         */
        fun clearInstance() {
            // Only the reference is dropped and the database is not closed, so the next
            // getInstance opens another Room instance.
            INSTANCE = null
        }
    }
}
