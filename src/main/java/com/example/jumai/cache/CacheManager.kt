/*
 * Chooses a playback source for an audio id: a readable, non-empty cached file path if the
 * repository has one, otherwise the remote URL while a background download fills the cache. A
 * per-id CacheState map is kept in a StateFlow that callers can observe. Stale or invalid
 * repository records are dropped and a download is started through the download manager. Finished
 * downloads are saved into the repository and shown as Cached only once startMonitoringDownloads
 * has been called. Deletion and clearing remove repository records and reset the states.
 */
package com.example.jumai.cache

import android.content.Context
import android.util.Log
import com.example.jumai.download.AudioCacheRepository
import com.example.jumai.download.AudioDownloadManager
import com.example.jumai.download.CacheStats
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

class CacheManager(
    private val context: Context,
    private val cacheRepository: AudioCacheRepository,
    private val downloadManager: AudioDownloadManager
) {
    companion object {
        private const val TAG = "CacheManager"

        private var instance: CacheManager? = null

        fun getInstance(
            context: Context,
            cacheRepository: AudioCacheRepository,
            downloadManager: AudioDownloadManager
        ): CacheManager {
            // Only the first caller's arguments are used; later calls get the existing instance
            // and their arguments are ignored.
            return instance ?: synchronized(this) {
                instance ?: CacheManager(context, cacheRepository, downloadManager).also { instance = it }
            }
        }
    }

    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope. Only the download
     * monitor is launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Maps each audio id to its latest known state. Ids never seen have no entry rather than
     * NotCached.
     */
    private val _cacheStates = MutableStateFlow<Map<Int, CacheState>>(emptyMap())
    val cacheStates: StateFlow<Map<Int, CacheState>> = _cacheStates.asStateFlow()

    /**
     * Returns either a local file path or audioUrl itself. Repository or download-manager errors
     * are caught, so callers always get a playable source and see an Error state instead.
     */
    suspend fun getPlaybackPath(
        audioId: Int,
        audioName: String,
        audioUrl: String
    ): String = withContext(Dispatchers.IO) {
        try {
            val cachedPath = cacheRepository.getCachedAudioPath(audioId)
            if (cachedPath != null) {
                val cacheFile = File(cachedPath)
                if (isFileValid(cacheFile)) {
                    updateCacheState(audioId, CacheState.Cached(cachedPath))
                    return@withContext cachedPath
                }
                // The bad record is removed so later calls do not keep returning it. Control then
                // falls through to the download checks below.
                Log.w(TAG, "⚠️ 音频 $audioId 缓存文件无效，清理记录：$cachedPath")
                cacheRepository.removeCachedAudio(audioId)
            }

            // If a download for this id is already running, the URL is streamed and no second
            // download is started.
            val downloadState = downloadManager.downloadStates.value[audioId]
            if (downloadState != null && downloadState.isDownloading) {
                updateCacheState(audioId, CacheState.Downloading(downloadState.progress))
                return@withContext audioUrl
            }

            updateCacheState(audioId, CacheState.NotCached)
            startBackgroundCaching(audioId, audioName, audioUrl)
            audioUrl

        } catch (e: Exception) {
            updateCacheState(audioId, CacheState.Error(e.message ?: "Unknown error"))
            audioUrl
        }
    }

    /**
     * A zero-length file is rejected as well as a missing or unreadable one.
     */
    private fun isFileValid(file: File): Boolean {
        if (!file.exists()) return false
        if (!file.canRead()) return false
        if (file.length() == 0L) return false
        return true
    }

    private fun startBackgroundCaching(
        audioId: Int,
        audioName: String,
        audioUrl: String
    ) {
        // Derive the file name from the URL's last path segment; fall back to "<id>.mp3"
        val fileName = try {
            audioUrl.substringAfterLast("/").substringBefore("?")
                .takeIf { it.isNotEmpty() } ?: "${audioId}.mp3"
        } catch (e: Exception) {
            "${audioId}.mp3"
        }

        Log.d(TAG, "启动后台缓存：audioId=$audioId, fileName=$fileName")

        downloadManager.downloadAudio(
            audioId = audioId,
            audioUrl = audioUrl,
            fileName = fileName
        )
    }

    /**
     * Only existence is checked here, unlike isFileValid, so an empty file still counts as cached.
     */
    suspend fun isCached(audioId: Int): Boolean = withContext(Dispatchers.IO) {
        val cachedPath = cacheRepository.getCachedAudioPath(audioId)
        cachedPath != null && File(cachedPath).exists()
    }

    /**
     * Returns 0 both when there is no record and when the recorded file no longer exists.
     */
    suspend fun getCacheFileSize(audioId: Int): Long = withContext(Dispatchers.IO) {
        val cachedPath = cacheRepository.getCachedAudioPath(audioId) ?: return@withContext 0L
        val file = File(cachedPath)
        if (file.exists()) file.length() else 0L
    }

    suspend fun deleteCacheForAudio(audioId: Int) {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "删除音频 $audioId 的缓存")
                cacheRepository.removeCachedAudio(audioId)
                // NotCached is set only if removal did not throw.
                updateCacheState(audioId, CacheState.NotCached)
            } catch (e: Exception) {
                Log.e(TAG, "删除缓存失败：${e.message}", e)
            }
        }
    }

    suspend fun clearAllCache() {
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "清空所有缓存")
                cacheRepository.clearAllCache()
                // The download manager's finished and failed entries go too, or the monitor would
                // bring their states back with its next emission.
                downloadManager.clearCache()
                _cacheStates.value = emptyMap()
            } catch (e: Exception) {
                Log.e(TAG, "清空缓存失败：${e.message}", e)
            }
        }
    }

    /**
     * A null result means the repository call failed, which callers can tell apart from empty
     * stats.
     */
    suspend fun getCacheStats(): CacheStats? = withContext(Dispatchers.IO) {
        try {
            cacheRepository.getCacheStats()
        } catch (e: Exception) {
            Log.e(TAG, "获取缓存统计失败：${e.message}", e)
            null
        }
    }

    private fun updateCacheState(audioId: Int, state: CacheState) {
        // A new map replaces the old one rather than editing it in place, because StateFlow emits
        // only when the new value is not equal to the old one; update retries on a concurrent
        // change, so no id's state is lost.
        _cacheStates.update { it + (audioId to state) }
    }

    /**
     * Each call launches another collector that runs until the scope is cancelled, so it should be
     * called once. Every emission rescans all download states, not just the changed one.
     */
    fun startMonitoringDownloads() {
        Log.d(TAG, "启动下载监听")
        scope.launch {
            downloadManager.downloadStates.collect { states ->
                states.values.forEach { state ->
                    // A finished download whose file was deleted since is not recorded again.
                    if (state.isDownloaded && state.filePath != null && File(state.filePath).exists()) {
                        val cachedPath = cacheRepository.getCachedAudioPath(state.audioId)
                        // The repository lookup stops a finished download from being saved again
                        // on every later emission.
                        if (cachedPath == null) {
                            Log.d(TAG, "监听到下载完成，更新缓存仓库: audioId=${state.audioId}")
                            cacheRepository.saveAudioPath(state.audioId, state.filePath)
                            updateCacheState(state.audioId, CacheState.Cached(state.filePath))
                        }
                    } else if (state.isDownloading) {
                        // Progress is rewritten on each emission, so observers see e.g.
                        // Downloading(0.4) then Downloading(0.7).
                        updateCacheState(state.audioId, CacheState.Downloading(state.progress))
                    } else if (state.error != null) {
                        updateCacheState(state.audioId, CacheState.Error(state.error))
                    }
                }
            }
        }
    }
}
