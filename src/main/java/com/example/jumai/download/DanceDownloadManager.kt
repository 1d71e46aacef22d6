/*
 * Downloads dance videos into an app-private cache folder, at most two at a time, and publishes
 * each title's progress as a StateFlow map. Callers queue tasks through downloadVideo or
 * downloadMultipleVideos. processDownloadQueue picks queued titles that are not yet active, and
 * startDownload runs each on an IO coroutine that streams the URL into a file named after the
 * title's hash code. When a job ends, its finally block drops the title from the queue, the active
 * set and the job map, then scans the queue again, so waiting tasks start as slots free up.
 * initialize must run first, because downloads depend on the folder it sets.
 */
package com.example.jumai.download

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object DanceDownloadManager {
    private const val TAG = "DanceDownloadManager"
    private const val CACHE_DIR_NAME = "dance_video_cache"
    /**
     * processDownloadQueue starts new tasks only while fewer than this many titles are in
     * activeDownloads.
     */
    private const val MAX_CONCURRENT_DOWNLOADS = 2 // 同时下载的最大数量
    /**
     * Used for both the connect and the read timeout, so a single read may block up to two
     * minutes; the whole download has no total limit.
     */
    private const val TIMEOUT_MS = 120000L // 超时时间2分钟
    /**
     * Set once by initialize; later calls return early, so the first context passed stays in use.
     */
    private var isInitialized = false

    // 应用上下文
    private var appContext: Context? = null
    
    // 下载状态管理
    data class DanceDownloadState(
        val videoTitle: String,
        val progress: Float = 0f, // 0.0 - 1.0
        val isDownloaded: Boolean = false,
        val isDownloading: Boolean = false,
        val filePath: String? = null,
        val error: String? = null
    )
    
    // 下载任务队列
    data class DanceDownloadTask(
        val videoTitle: String,
        val videoUrl: String,
        val fileName: String,
        val priority: Int = 0
    )
    
    // 状态流
    private val _downloadStates = MutableStateFlow<Map<String, DanceDownloadState>>(emptyMap())
    /**
     * Keyed by video title. An entry appears on the first updateDownloadState for that title, and
     * entries are emptied only by clearCache.
     */
    val downloadStates: StateFlow<Map<String, DanceDownloadState>> = _downloadStates.asStateFlow()

    /**
     * Holds tasks that are waiting and tasks that are running; a task leaves only through
     * removeFromQueue. The same title may be queued more than once.
     */
    private val downloadQueue = MutableStateFlow<MutableList<DanceDownloadTask>>(mutableListOf())
    /**
     * Titles with a running job; the size of this set, compared with MAX_CONCURRENT_DOWNLOADS,
     * decides how many new tasks may start.
     */
    private val activeDownloads = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Maps a title to its coroutine so cancelDownload can reach it.
     */
    private val downloadJobs = mutableMapOf<String, Job>()

    // 缓存目录
    private var cacheDir: File? = null
    
    /**
     * 初始化下载管理器
     */
    fun initialize(context: Context) {
        if (isInitialized) return
        
        // 初始化应用上下文
        appContext = context.applicationContext
        
        // A failed mkdirs is ignored here; startDownload checks again and fails the job if the
        // folder still cannot be made or written.
        cacheDir = File(context.filesDir, CACHE_DIR_NAME).apply {
            if (!exists()) {
                mkdirs()
            }
        }
        isInitialized = true
        Log.d(TAG, "DanceDownloadManager initialized. Cache dir: $cacheDir")
        Log.d(TAG, "Cache dir exists: ${cacheDir?.exists()}, can write: ${cacheDir?.canWrite()}")
    }
    
    /**
     * 获取视频的本地文件路径，如果存在的话
     */
    fun getLocalVideoPath(videoTitle: String): String? {
        val cacheDir = cacheDir ?: return null
        // The lookup uses only the hash-code prefix, so the fileName given at download time plays
        // no part. For example, a title whose hashCode is 12345 matches any file starting with
        // 12345_, and the first one in listing order wins. listFiles gives null for a missing
        // folder, which makes the result null.
        val cachedFile = cacheDir.listFiles()?.find { 
            it.name.startsWith("${videoTitle.hashCode()}_")
        }
        return cachedFile?.absolutePath
    }
    
    /**
     * 检查视频是否已下载
     */
    fun isVideoCached(videoTitle: String): Boolean {
        return getLocalVideoPath(videoTitle) != null
    }
    
    /**
     * 下载单个视频
     */
    @Synchronized
    fun downloadVideo(videoTitle: String, videoUrl: String, fileName: String) {
        val task = DanceDownloadTask(videoTitle, videoUrl, fileName)
        // The task is added in place to the list held by the flow, so the flow emits nothing; only
        // processDownloadQueue reads this list.
        downloadQueue.value.add(task)
        processDownloadQueue()
    }
    
    /**
     * 批量下载视频
     */
    fun downloadMultipleVideos(videoList: List<Triple<String, String, String>>) {
        // Each triple is title, URL and file name, in that order; each call runs its own queue
        // scan.
        videoList.forEach { (title, url, fileName) ->
            downloadVideo(title, url, fileName)
        }
    }
    
    /**
     * 处理下载队列
     */
    @Synchronized
    private fun processDownloadQueue() {
        // The scan reads a copied snapshot of the queue. Example: with two slots, A active and the
        // queue [A, B, B, C], the filter leaves [B, B, C], distinctBy gives [B, C] and take(1)
        // starts only B; C waits for the scan run by a finishing job.
        val queue = downloadQueue.value.toList()
        val activeVideoTitles = activeDownloads.value
        
        // 找到可以开始的任务
        // Only the free slots are filled, one task per title.
        val tasksToStart = queue.filter { task ->
            !activeVideoTitles.contains(task.videoTitle)
        }.distinctBy { it.videoTitle }.take((MAX_CONCURRENT_DOWNLOADS - activeVideoTitles.size).coerceAtLeast(0))
        
        // 启动下载
        tasksToStart.forEach { task ->
            startDownload(task)
        }
    }
    
    /**
     * 开始下载任务
     */
    private fun startDownload(task: DanceDownloadTask) {
        // The exception reaches the caller of downloadVideo before the title is marked active.
        if (!isInitialized) throw IllegalStateException("DanceDownloadManager must be initialized before starting a download.")

        // A file that already exists under this title's prefix counts as done; a download that
        // stops partway deletes its file, so no size check is made here.
        if (isVideoCached(task.videoTitle)) {
            Log.d(TAG, "Video ${task.videoTitle} already cached")
            removeFromQueue(task.videoTitle)
            return
        }
        
        // The title counts as active before the job starts, so the next queue scan sees it.
        activeDownloads.update { it + task.videoTitle }
        // Each job gets a new scope and is reachable only through the Job kept in downloadJobs. It
        // runs on the IO dispatcher because the network and file calls block.
        val job = CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Starting video download: ${task.fileName}")
                updateDownloadState(task.videoTitle) { 
                    it.copy(isDownloading = true, progress = 0f, error = null) 
                }
                
                // 确保缓存目录存在
                val currentCacheDir = cacheDir ?: throw IllegalStateException("缓存目录未初始化")
                
                // 生成文件名，替换非法字符
                val safeFileName = task.fileName.replace(Regex("[^a-zA-Z0-9.-]"), "_")
                // Example: fileName "my video(1).mp4" becomes "my_video_1_.mp4", and for a title
                // whose hashCode is 12345 the file is 12345_my_video_1_.mp4.
                val cachedFile = File(currentCacheDir, "${task.videoTitle.hashCode()}_$safeFileName")
                
                // 确保目录存在
                if (!currentCacheDir.exists()) {
                    val mkdirResult = currentCacheDir.mkdirs()
                    if (!mkdirResult) {
                        throw Exception("无法创建缓存目录: ${currentCacheDir.absolutePath}")
                    }
                }
                
                // 验证目录可写
                if (!currentCacheDir.canWrite()) {
                    throw Exception("缓存目录无写入权限: ${currentCacheDir.absolutePath}")
                }
                
                // 清理可能存在的同名文件
                if (cachedFile.exists()) {
                    val deleteResult = cachedFile.delete()
                    if (!deleteResult) {
                        Log.w(TAG, "无法删除已存在的文件: ${cachedFile.absolutePath}")
                    }
                }
                
                // 下载视频文件
                val url = URL(task.videoUrl)
                val connection = url.openConnection()
                connection.connectTimeout = TIMEOUT_MS.toInt()
                connection.readTimeout = TIMEOUT_MS.toInt()
                connection.connect()
                
                // contentLengthLong is -1 when the server sends no length; progress then stays 0
                // until completion sets it to 1. The log uses integer division, so 5,500,000 bytes
                // shows as 5 MB.
                val fileSize = connection.contentLengthLong
                Log.d(TAG, "视频总大小: ${fileSize / 1024 / 1024} MB")
                
                connection.getInputStream().use { input ->
                    cachedFile.outputStream().use { output ->
                        val buffer = ByteArray(16384) // 缓冲区大小16KB
                        var bytesRead: Int
                        var totalBytesRead = 0L
                        val startTime = System.currentTimeMillis()
                        var lastProgressUpdate = startTime
                        
                        // read returns -1 at end of stream; the assignment inside also keeps
                        // bytesRead for the write.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            // A cancelled download stops here, before the next buffer is written.
                            ensureActive()
                            output.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                            
                            // 更新下载进度 - 每500ms更新一次
                            val currentTime = System.currentTimeMillis()
                            // The check needs strictly more than 500 ms since the last update, so
                            // state changes come at most about twice a second. Example: fileSize
                            // 10,485,760 with 5,242,880 bytes read gives progress 0.5.
                            if (currentTime - lastProgressUpdate > 500) {
                                val progress = if (fileSize > 0) {
                                    totalBytesRead.toFloat() / fileSize.toFloat()
                                } else 0f
                                
                                updateDownloadState(task.videoTitle) {
                                    it.copy(progress = progress)
                                }
                                
                                lastProgressUpdate = currentTime
                                
                                // 打印下载速度信息
                                val elapsedTime = (currentTime - startTime) / 1000.0
                                // Example: 30 MB read in 10 seconds logs 3.00 MB/s.
                                val speed = if (elapsedTime > 0) {
                                    (totalBytesRead / 1024.0 / 1024.0) / elapsedTime
                                } else 0.0
                                
                                Log.d(TAG, "下载进度: ${(progress * 100).toInt()}%, 速度: ${String.format("%.2f", speed)} MB/s")
                            }
                        }
                    }
                }
                
                // 验证下载的文件
                if (!cachedFile.exists() || cachedFile.length() <= 0) {
                    // An empty response counts as a failure, so the catch block deletes the empty
                    // file.
                    throw Exception("下载的文件无效或为空: ${cachedFile.absolutePath}")
                }
                
                // 下载完成
                updateDownloadState(task.videoTitle) {
                    // filePath is set only here, once the file has passed the check above.
                    it.copy(
                        progress = 1f,
                        isDownloaded = true,
                        filePath = cachedFile.absolutePath,
                        isDownloading = false
                    )
                }
                
                Log.d(TAG, "✅ 视频下载完成: ${task.fileName} (${String.format("%.2f", cachedFile.length() / 1024.0 / 1024.0)} MB)")
                
            } catch (e: Exception) {
                // CancellationException is an Exception, so cancellation from cancelDownload or
                // ensureActive also lands here; it is told apart only for the error text.
                Log.e(TAG, "Video download failed: ${task.fileName}", e)
                // A partly written file would count as cached, so it is deleted.
                getLocalVideoPath(task.videoTitle)?.let { File(it).delete() }
                updateDownloadState(task.videoTitle) {
                    it.copy(
                        isDownloading = false,
                        error = if (e is CancellationException) "下载已取消" else "下载失败: ${e.message}"
                    )
                }
            } finally {
                // Tasks stay in the queue while they run and are only removed here or on a cache
                // hit. The task leaves the queue before its title stops counting as active, so no
                // queue scan in between starts a second job for the same title.
                removeFromQueue(task.videoTitle)
                // 从活跃下载列表中移除
                activeDownloads.update { it - task.videoTitle }
                downloadJobs.remove(task.videoTitle)
                
                // 继续处理队列中的其他任务
                processDownloadQueue()
            }
        }
        
        // Stored after launch returns; the entry is removed by the job's finally block or by
        // cancelDownload.
        downloadJobs[task.videoTitle] = job
    }
    
    /**
     * 更新下载状态
     */
    private fun updateDownloadState(videoTitle: String, update: (DanceDownloadState) -> DanceDownloadState) {
        // The map is replaced by a changed copy, never changed in place, so collectors of
        // downloadStates always see a new map instance. update retries on a concurrent change, so
        // calls from different IO threads never overwrite each other's changes.
        _downloadStates.update { states ->
            states + (videoTitle to update(states[videoTitle] ?: DanceDownloadState(videoTitle = videoTitle)))
        }
    }
    
    /**
     * 从队列中移除任务
     */
    @Synchronized
    private fun removeFromQueue(videoTitle: String) {
        // The list is replaced instead of edited, and every queued task with this title is
        // removed, duplicates included.
        val currentQueue = downloadQueue.value.toMutableList()
        currentQueue.removeAll { it.videoTitle == videoTitle }
        downloadQueue.value = currentQueue
    }
    
    /**
     * 取消下载
     */
    fun cancelDownload(videoTitle: String) {
        // The cancelled job deletes its partly written file once it sees the cancellation.
        downloadJobs[videoTitle]?.cancel()
        // The state is set without waiting for the job; the job's catch block then writes the same
        // cancelled text again.
        updateDownloadState(videoTitle) {
            it.copy(isDownloading = false, error = "下载已取消")
        }
        // The title is freed at once, but this method runs no queue scan; waiting tasks start when
        // the cancelled job's finally block scans the queue.
        activeDownloads.update { it - videoTitle }
        removeFromQueue(videoTitle)
        downloadJobs.remove(videoTitle)
    }
    
    /**
     * 重试下载
     */
    fun retryDownload(videoTitle: String, videoUrl: String, fileName: String) {
        // 删除已存在的文件
        getLocalVideoPath(videoTitle)?.let { File(it).delete() }
        
        // The file was deleted first because startDownload treats any file with this title's
        // prefix as already downloaded and would skip the task. The state is reset so the last
        // attempt's error and isDownloaded values do not linger before the new job starts.
        updateDownloadState(videoTitle) {
            it.copy(error = null, progress = 0f, isDownloaded = false, isDownloading = false)
        }
        
        downloadVideo(videoTitle, videoUrl, fileName)
    }
    
    /**
     * 清理缓存
     */
    fun clearCache() {
        // Only the files are removed and the folder stays; the states map is emptied, while
        // running jobs and the queue are left as they are.
        cacheDir?.listFiles()?.forEach { it.delete() }
        _downloadStates.value = emptyMap()
        Log.d(TAG, "Dance video cache cleared")
    }
    
    /**
     * 获取缓存大小
     */
    fun getCacheSize(): Long {
        // Counts top-level files only; the result is 0 when the folder is unset or cannot be
        // listed.
        return cacheDir?.listFiles()?.sumOf { it.length() } ?: 0L
    }
    
    /**
     * 获取下载统计信息
     */
    fun getDownloadStats(): Map<String, Any> {
        val states = _downloadStates.value
        // A cancelled title counts as failed, because its error text is set. cacheSizeMB is a
        // Double, so 3,145,728 bytes gives 3.0.
        return mapOf(
            "total" to states.size,
            "downloaded" to states.values.count { it.isDownloaded },
            "downloading" to states.values.count { it.isDownloading },
            "failed" to states.values.count { it.error != null },
            "cacheSize" to getCacheSize(),
            "cacheSizeMB" to (getCacheSize() / 1024.0 / 1024.0)
        )
    }
}
