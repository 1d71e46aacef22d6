/*
 * Chooses, per video title, whether playback uses a locally cached file or the online URL, and
 * publishes each title's cache state as a StateFlow map. getPlaybackPath checks the repository
 * record first and drops records whose file fails the size and readability check. If no valid file
 * exists, it defers to a download already in progress, or else asks the download manager to start
 * one, and returns the URL. startMonitoringDownloads collects the download manager's states and
 * writes finished files into the repository, so a later getPlaybackPath call can find them. Both
 * paths share _cacheStates, which only updateCacheState and clearAllCache change.
 */
package com.example.jumai.cache

import android.content.Context
import android.util.Log
import com.example.jumai.download.DanceCacheRepository
import com.example.jumai.download.CacheStats
import com.example.jumai.download.DanceDownloadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 舞蹈视频缓存管理器
 *
 * 功能：
 * 1. 缓存管理：已缓存时使用本地文件，否则播放在线 URL 并在后台缓存
 * 2. 与后台管理器集成：使用统一的下载逻辑确保一致性
 * 3. 状态监控：提供缓存状态的实时更新
 */
class DanceCacheManager(
    private val context: Context,
    private val cacheRepository: DanceCacheRepository,
    private val downloadManager: DanceDownloadManager
) {

    companion object {
        private const val TAG = "DanceCacheManager"

        /**
         * Holds the shared instance. Once it is set, later getInstance calls return it and their
         * arguments are not used.
         */
        private var instance: DanceCacheManager? = null

        fun getInstance(
            context: Context,
            cacheRepository: DanceCacheRepository,
            downloadManager: DanceDownloadManager
        ): DanceCacheManager {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            return instance ?: synchronized(this) {
                instance ?: DanceCacheManager(context, cacheRepository, downloadManager).also {
                    instance = it
                }
            }
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. The IO dispatcher suits the
     * repository and file calls made in the collector.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 当前的缓存状态（videoTitle -> CacheState）
    private val _cacheStates = MutableStateFlow<Map<String, DanceCacheState>>(emptyMap())
    /**
     * Keyed by video title. Callers get a read-only view of the map.
     */
    val cacheStates: StateFlow<Map<String, DanceCacheState>> = _cacheStates.asStateFlow()

    /**
     * 获取舞蹈视频的播放路径
     * 如果已缓存，返回本地路径；否则返回原始 URL
     *
     * @param videoTitle 视频标题（用作唯一标识）
     * @param videoUrl 视频在线 URL
     * @return 播放路径（本地路径或原始 URL）
     */
    suspend fun getPlaybackPath(videoTitle: String, videoUrl: String): String {
        return withContext(Dispatchers.IO) {
            try {
                // 检查是否已缓存
                val cachedPath = cacheRepository.getCachedVideoPath(videoTitle)

                if (cachedPath != null) {
                    // 检查缓存文件是否有效
                    val cacheFile = File(cachedPath)
                    // A record can point at a file that is gone or partial. For example, a
                    // 50000-byte leftover fails the size check, so its record is removed and the
                    // URL branches below run.
                    if (isFileValid(cacheFile)) {
                        updateCacheState(videoTitle, DanceCacheState.Cached(cachedPath))
                        return@withContext cachedPath
                    } else {
                        Log.w(TAG, "⚠️ 舞蹈视频 $videoTitle 缓存文件无效，清理记录：$cachedPath")
                        cacheRepository.removeCachedVideo(videoTitle)
                    }
                }

                // 未缓存或缓存无效，检查后台是否正在下载
                val downloadState = downloadManager.downloadStates.value[videoTitle]
                // A download is already running, so the URL is returned without starting a second
                // one, and its current progress is copied into the state.
                if (downloadState?.isDownloading == true) {
                    updateCacheState(videoTitle, DanceCacheState.Downloading(downloadState.progress))
                    return@withContext videoUrl
                }

                // 未缓存，使用原始 URL 播放
                updateCacheState(videoTitle, DanceCacheState.NotCached)

                // 异步启动后台缓存
                startBackgroundCaching(videoTitle, videoUrl)

                // The URL is returned at once while the download continues inside the download
                // manager.
                videoUrl
            } catch (e: Exception) {
                // Any exception from the lookups ends here. The title is marked as an error, but
                // the caller still gets a playable source.
                updateCacheState(videoTitle, DanceCacheState.Error(e.message ?: "Unknown error"))
                videoUrl  // 失败时返回原始 URL
            }
        }
    }

    /**
     * 检查视频文件是否有效
     * @param file 文件对象
     * @return 文件是否存在且有效
     */
    private fun isFileValid(file: File): Boolean {
        if (!file.exists()) return false
        if (!file.canRead()) return false
        // The limit is 100000 bytes, so a file of exactly 100000 bytes passes.
        if (file.length() < 100000) return false  // 至少 100KB
        return true
    }

    /**
     * 异步启动后台缓存
     * 委托给 DanceDownloadManager 处理，确保缓存逻辑统一
     *
     * @param videoTitle 视频标题
     * @param videoUrl 视频 URL
     */
    private fun startBackgroundCaching(videoTitle: String, videoUrl: String) {
        val fileName = try {
            // 从 URL 提取文件名
            val urlPart = videoUrl.substringAfterLast("/").substringBefore("?")
            // For "a/b/clip.mp4?x=1" this gives "clip.mp4". A URL ending in "/" leaves an empty
            // part, so the name becomes the title's hashCode plus ".mp4", which can start with
            // "-".
            if (urlPart.isNotEmpty()) urlPart else "${videoTitle.hashCode()}.mp4"
        } catch (e: Exception) {
            "${videoTitle.hashCode()}.mp4"
        }

        Log.d(TAG, "启动后台缓存：videoTitle=$videoTitle, fileName=$fileName")
        // This class never stores the path itself here. The path reaches the repository only when
        // the monitor sees the finished download.
        downloadManager.downloadVideo(videoTitle, videoUrl, fileName)
    }

    /**
     * 检查视频是否已缓存
     * @param videoTitle 视频标题
     * @return 是否已缓存
     */
    suspend fun isCached(videoTitle: String): Boolean {
        return withContext(Dispatchers.IO) {
            val path = cacheRepository.getCachedVideoPath(videoTitle)
            // Only existence is checked, not the size and readability rules of isFileValid, so a
            // file that getPlaybackPath would reject can still count as cached here.
            path != null && File(path).exists()
        }
    }

    /**
     * 获取缓存文件大小
     * @param videoTitle 视频标题
     * @return 缓存大小（字节）
     */
    suspend fun getCacheFileSize(videoTitle: String): Long {
        return withContext(Dispatchers.IO) {
            // Returns 0 when there is no record, and also when the recorded file no longer exists.
            val path = cacheRepository.getCachedVideoPath(videoTitle) ?: return@withContext 0
            val file = File(path)
            return@withContext if (file.exists()) file.length() else 0
        }
    }

    /**
     * 删除特定视频的缓存
     * @param videoTitle 视频标题
     */
    suspend fun deleteCacheForVideo(videoTitle: String) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "删除舞蹈视频 $videoTitle 的缓存")
                cacheRepository.removeCachedVideo(videoTitle)
                // The title stays in the map as NotCached rather than being removed.
                updateCacheState(videoTitle, DanceCacheState.NotCached)
            } catch (e: Exception) {
                Log.e(TAG, "删除缓存失败：${e.message}", e)
            }
        }
    }

    /**
     * 清空所有缓存
     */
    suspend fun clearAllCache() {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "清空所有舞蹈视频缓存")
                cacheRepository.clearAllCache()
                // The map is emptied rather than set to NotCached per title, so observers see no
                // entries at all.
                _cacheStates.value = emptyMap()
            } catch (e: Exception) {
                Log.e(TAG, "清空缓存失败：${e.message}", e)
            }
        }
    }

    /**
     * 获取缓存统计
     * @return 缓存统计信息
     */
    suspend fun getCacheStats(): CacheStats? {
        return withContext(Dispatchers.IO) {
            try {
                cacheRepository.getCacheStats()
            } catch (e: Exception) {
                Log.e(TAG, "获取缓存统计失败：${e.message}", e)
                // Null lets callers tell a failed read apart from real statistics.
                null
            }
        }
    }

    /**
     * 更新缓存状态
     * @param videoTitle 视频标题
     * @param state 新的缓存状态
     */
    private fun updateCacheState(videoTitle: String, state: DanceCacheState) {
        // A new map is built and assigned, so StateFlow collectors see a changed value. Editing
        // the old map in place would not emit. update retries on a concurrent change, so no
        // title's state is lost.
        _cacheStates.update { it + (videoTitle to state) }
    }

    /**
     * 监听下载状态变化并更新缓存状态
     * 收集下载状态，将下载完成的视频同步到缓存仓库
     */
    fun startMonitoringDownloads() {
        Log.d(TAG, "启动舞蹈视频下载监听")
        // Each call launches another collector that runs for the life of scope, so calling this
        // twice handles every emission twice.
        scope.launch {
            downloadManager.downloadStates.collect { states ->
                states.values.forEach { state ->
                    // A finished download whose file was deleted since is not recorded again.
                    if (state.isDownloaded && state.filePath != null && File(state.filePath).exists()) {
                        // 下载完成，同步到缓存仓库
                        val existingPath = cacheRepository.getCachedVideoPath(state.videoTitle)
                        // Every emission re-walks all states. This check keeps repeat emissions
                        // from saving again and never overwrites an existing record.
                        if (existingPath == null) {
                            Log.d(TAG, "监听到下载完成，更新缓存仓库: videoTitle=${state.videoTitle}")
                            cacheRepository.saveVideoPath(state.videoTitle, state.filePath)
                            updateCacheState(state.videoTitle, DanceCacheState.Cached(state.filePath))
                        }
                    } else if (state.isDownloading) {
                        // This is checked only when the file-exists branch fails, so a finished
                        // download with a file on disk never reaches here.
                        updateCacheState(state.videoTitle, DanceCacheState.Downloading(state.progress))
                    } else if (state.error != null) {
                        // An error state is copied over only when the title is neither finished
                        // with a file on disk nor downloading.
                        updateCacheState(state.videoTitle, DanceCacheState.Error(state.error))
                    }
                }
            }
        }
    }
}
