/*
 * Keeps a Room table of downloaded dance videos, keyed by video title, and keeps the video files
 * on disk in step with that table. Callers get one shared repository from getInstance, which
 * builds the database once with the application context. Each suspend method then works through
 * the single DAO, and most of them switch to Dispatchers.IO first. Deleting methods remove the
 * local file before they drop its row. cleanupBrokenCache goes the other way and drops rows whose
 * file has gone.
 */
package com.example.jumai.download

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 舞蹈视频缓存仓库
 * 负责舞蹈视频缓存数据的管理和操作
 */
class DanceCacheRepository private constructor(
    private val database: DanceCacheDatabase,
    private val context: Context
) {
    /**
     * The DAO is fetched once at construction, and every method below shares it.
     */
    private val cachedDanceVideoDao = database.cachedDanceVideoDao()
    
    companion object {
        // Volatile makes an instance published inside the synchronized block visible to threads
        // that read INSTANCE without taking the lock.
        @Volatile
        private var INSTANCE: DanceCacheRepository? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): DanceCacheRepository {
            // Double-checked locking: the fast path skips the lock once an instance exists, and
            // the second null check stops two racing callers from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: createDatabase(context).also { INSTANCE = it }
            }
        }
        
        /**
         * 创建数据库实例
         */
        private fun createDatabase(context: Context): DanceCacheRepository {
            val applicationContext = context.applicationContext
            
            // Each repository built here opens its own Room database under the file name
            // dance_cache_database.
            val database = Room.databaseBuilder(
                applicationContext,
                DanceCacheDatabase::class.java,
                "dance_cache_database"
            )
                .fallbackToDestructiveMigration() // 版本升级时重建数据库
                .addCallback(object : RoomDatabase.Callback() {
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        Log.d("DanceCacheRepository", "🗄️ 舞蹈视频数据库创建成功")
                    }
                    
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        super.onOpen(db)
                        Log.d("DanceCacheRepository", "🗄️ 舞蹈视频数据库打开成功，版本: ${db.version}")
                    }
                    
                    // With fallbackToDestructiveMigration, a version change that has no migration
                    // drops the tables, so every cached record is lost while the video files stay
                    // on disk.
                    override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                        super.onDestructiveMigration(db)
                        Log.w("DanceCacheRepository", "⚠️ 执行破坏性迁移，数据将被清除")
                    }
                })
                .build()
            
            // The repository keeps the application context too, so the singleton never holds an
            // Activity; validateCacheDirectory passes that same context on.
            return DanceCacheRepository(database, applicationContext)
        }
        
        /**
         * 清除单例实例
         */
        fun clearInstance() {
            // Only the reference is cleared, so the next getInstance call builds a fresh
            // repository and database.
            INSTANCE = null
        }
    }
    
    /**
     * 检查视频是否已缓存
     */
    suspend fun isVideoCached(videoTitle: String): Boolean {
        // A failed query is logged and reported as false, so callers treat it the same as a title
        // that is not cached.
        return withContext(Dispatchers.IO) {
            try {
                val cached = cachedDanceVideoDao.getCachedVideo(videoTitle)
                cached != null
            } catch (e: Exception) {
                Log.e("DanceCacheRepository", "检查缓存状态失败: videoTitle=$videoTitle, error=${e.message}")
                false
            }
        }
    }
    
    /**
     * 获取缓存视频路径
     */
    suspend fun getCachedVideoPath(videoTitle: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                // Returns null both when no row exists for the title and when the lookup throws.
                cachedDanceVideoDao.getCachedVideo(videoTitle)?.localPath
            } catch (e: Exception) {
                Log.e("DanceCacheRepository", "获取缓存路径失败: videoTitle=$videoTitle, error=${e.message}")
                null
            }
        }
    }
    
    /**
     * 保存视频路径
     */
    suspend fun saveVideoPath(videoTitle: String, localPath: String) {
        withContext(Dispatchers.IO) {
            try {
                // The lookup decides between two paths. An existing row is copied with only
                // localPath changed, which keeps its URL, category, size and other stored fields.
                val existingRecord = cachedDanceVideoDao.getCachedVideo(videoTitle)
                
                if (existingRecord != null) {
                    // 更新现有记录的路径
                    val updatedRecord = existingRecord.copy(localPath = localPath)
                    cachedDanceVideoDao.insertCachedVideo(updatedRecord)
                    Log.d("DanceCacheRepository", "更新视频缓存路径: videoTitle=$videoTitle, path=$localPath")
                } else {
                    // 创建新的缓存记录
                    val fileName = try {
                        // substringAfterLast returns the whole string when there is no slash. For
                        // example, "/files/dance/a.mp4" gives "a.mp4", and "a.mp4" stays "a.mp4".
                        localPath.substringAfterLast("/")
                    } catch (e: Exception) {
                        "video_${videoTitle.hashCode()}.mp4"
                    }
                    
                    val fileSize = try {
                        // File.length gives 0 for a missing file instead of throwing, so a path
                        // that does not exist yet is stored with size 0.
                        File(localPath).length()
                    } catch (e: Exception) {
                        0L
                    }
                    
                    // A row saved this way has an empty URL and cover and the category "Unknown",
                    // so category queries will not find it under a real category.
                    val newRecord = CachedDanceVideoEntity(
                        videoTitle = videoTitle,
                        videoUrl = "", // 默认为空
                        fileName = fileName,
                        localPath = localPath,
                        fileSize = fileSize,
                        downloadDate = System.currentTimeMillis(),
                        danceCategory = "Unknown", // 默认分类
                        coverUrl = ""
                    )
                    cachedDanceVideoDao.insertCachedVideo(newRecord)
                    // Integer division truncates the size: 5,000,000 bytes logs as 4 MB, and
                    // anything under 1,048,576 bytes logs as 0 MB.
                    Log.d("DanceCacheRepository", "保存新视频缓存路径: videoTitle=$videoTitle, path=$localPath, size=${fileSize / 1024 / 1024}MB")
                }
                
            } catch (e: Exception) {
                Log.e("DanceCacheRepository", "保存缓存路径失败: videoTitle=$videoTitle, path=$localPath, error=${e.message}")
            }
        }
    }
    
    /**
     * 添加缓存记录
     */
    suspend fun addCachedVideo(
        videoTitle: String,
        videoUrl: String,
        fileName: String,
        localPath: String,
        fileSize: Long,
        danceCategory: String,
        coverUrl: String = ""
    ) {
        // This method has no try/catch, unlike saveVideoPath, so a DAO failure reaches the caller.
        // downloadDate is always set to the moment of this call.
        withContext(Dispatchers.IO) {
            val cachedVideo = CachedDanceVideoEntity(
                videoTitle = videoTitle,
                videoUrl = videoUrl,
                fileName = fileName,
                localPath = localPath,
                fileSize = fileSize,
                downloadDate = System.currentTimeMillis(),
                danceCategory = danceCategory,
                coverUrl = coverUrl
            )
            cachedDanceVideoDao.insertCachedVideo(cachedVideo)
        }
    }
    
    /**
     * 获取所有缓存的视频
     */
    suspend fun getAllCachedVideos(): List<CachedDanceVideoEntity> {
        return cachedDanceVideoDao.getAllCachedVideos()
    }
    
    /**
     * 获取指定分类的缓存视频
     */
    suspend fun getCachedVideosByCategory(category: String): List<CachedDanceVideoEntity> {
        return cachedDanceVideoDao.getCachedVideosByCategory(category)
    }
    
    /**
     * 删除缓存记录
     */
    suspend fun removeCachedVideo(videoTitle: String) {
        withContext(Dispatchers.IO) {
            val cachedVideo = cachedDanceVideoDao.getCachedVideo(videoTitle)
            // The file is deleted only when a row with a path exists. The delete result is just
            // logged, and the row is removed even when the file stays.
            cachedVideo?.localPath?.let { path ->
                // 删除本地文件
                val deleted = File(path).delete()
                Log.d("DanceCacheRepository", "删除视频文件: $path, 结果: $deleted")
            }
            // 从缓存记录中删除
            cachedDanceVideoDao.deleteCachedVideo(videoTitle)
        }
    }
    
    /**
     * 清空所有缓存
     */
    suspend fun clearAllCache() {
        withContext(Dispatchers.IO) {
            // 删除所有本地文件
            val allVideos = cachedDanceVideoDao.getAllCachedVideos()
            for (video in allVideos) {
                // The delete results are ignored here, so files that fail to delete still lose
                // their rows in the next step.
                File(video.localPath).delete()
            }
            // 清空数据库记录
            cachedDanceVideoDao.clearAllCache()
        }
    }
    
    /**
     * 更新播放信息
     */
    suspend fun updatePlayInfo(videoTitle: String) {
        withContext(Dispatchers.IO) {
            // The current time in milliseconds is passed as the play timestamp for this title.
            cachedDanceVideoDao.updatePlayInfo(videoTitle, System.currentTimeMillis())
        }
    }
    
    /**
     * 获取最近播放的视频
     */
    suspend fun getRecentlyPlayed(limit: Int = 10): List<CachedDanceVideoEntity> {
        return withContext(Dispatchers.IO) {
            cachedDanceVideoDao.getRecentlyPlayed(limit)
        }
    }
    
    /**
     * 获取播放次数最多的视频
     */
    suspend fun getMostPlayed(limit: Int = 10): List<CachedDanceVideoEntity> {
        return withContext(Dispatchers.IO) {
            cachedDanceVideoDao.getMostPlayed(limit)
        }
    }
    
    /**
     * 获取缓存统计信息
     */
    suspend fun getCacheStats(): CacheStats {
        return withContext(Dispatchers.IO) {
            // The DAO can return null for the total size, for example when the table is empty, and
            // that case is reported as 0 bytes.
            val totalSize = cachedDanceVideoDao.getTotalCacheSize() ?: 0L
            // The count is narrowed with toInt to fit CacheStats.
            val totalCount = cachedDanceVideoDao.getCachedVideoCount().toInt()
            
            CacheStats(totalSize, totalCount)
        }
    }
    
    /**
     * 清理损坏的缓存文件
     */
    suspend fun cleanupBrokenCache(): Int {
        return withContext(Dispatchers.IO) {
            val allVideos = cachedDanceVideoDao.getAllCachedVideos()
            var cleanedCount = 0
            
            for (video in allVideos) {
                val file = File(video.localPath)
                // Only missing files count as broken; a file that exists is kept whatever its
                // contents. For example, three rows with one file gone delete one row and return
                // 1.
                if (!file.exists()) {
                    // 文件不存在，删除数据库记录
                    cachedDanceVideoDao.deleteCachedVideo(video.videoTitle)
                    cleanedCount++
                }
            }
            
            cleanedCount
        }
    }
    
    /**
     * 验证缓存目录的完整性
     */
    suspend fun validateCacheDirectory() {
        // Passes the stored application context to DanceDownloadManager.initialize on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            // 通过 DanceDownloadManager 重新初始化
            DanceDownloadManager.initialize(context)
        }
    }
}
