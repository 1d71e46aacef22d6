/*
 * Keeps a cache of downloaded audio files in an app-private directory and publishes each audio
 * id's download state as a StateFlow map. Callers must call initialize first. downloadAudio adds a
 * task to a queue, and processDownloadQueue starts up to three IO coroutines, each streaming a URL
 * into a file whose name begins with the id. When a job ends, its finally block frees the slot,
 * drops the id's tasks and rescans the queue, so waiting tasks start as others finish. An audio
 * counts as cached only when a file in the directory has a name starting with its id and an
 * underscore.
 */
package com.example.jumai.download

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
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

object AudioDownloadManager {
    private const val TAG = "AudioDownloadManager"
    private const val CACHE_DIR_NAME = "audio_cache"
    /**
     * This caps the number of jobs running at once; processDownloadQueue fills only the slots that
     * activeDownloads leaves free.
     */
    private const val MAX_CONCURRENT_DOWNLOADS = 3
    /**
     * This is used as both the connect and the read timeout, in milliseconds, and is converted to
     * Int for URLConnection.
     */
    private const val TIMEOUT_MS = 30000L
    private var appContext: Context? = null
    private var cacheDir: File? = null
    /**
     * This stops initialize from running twice; startDownload throws IllegalStateException while
     * it is false.
     */
    private var isInitialized = false

    /**
     * This is one id's snapshot. progress runs from 0 to 1 and stays 0 while the server gives no
     * length. error is set on failure or cancel and is cleared when a download starts or is
     * retried.
     */
    data class DownloadState(
        val audioId: Int,
        val progress: Float = 0f,
        val isDownloaded: Boolean = false,
        val isDownloading: Boolean = false,
        val filePath: String? = null,
        val error: String? = null
    )

    /**
     * fileName is stored as given; it is sanitised only when the output file is named.
     */
    data class DownloadTask(
        val audioId: Int,
        val audioUrl: String,
        val fileName: String,
        val priority: Int = 0
    )

    /**
     * Only the first call has any effect. The application context is kept rather than the given
     * one, so a passed Activity is not held.
     */
    fun initialize(context: Context) {
        if (isInitialized) return

        appContext = context.applicationContext
        /**
         * The result of mkdirs is not checked here; each download checks the directory again
         * before writing.
         */
        cacheDir = File(context.filesDir, CACHE_DIR_NAME).apply {
            if (!exists()) {
                mkdirs()
            }
        }
        isInitialized = true

        Log.d(TAG, "AudioDownloadManager initialized. Cache dir: $cacheDir")
        Log.d(TAG, "Cache dir exists: ${cacheDir?.exists()}, can write: ${cacheDir?.canWrite()}")
    }

    private val _downloadStates = MutableStateFlow<Map<Int, DownloadState>>(emptyMap())
    val downloadStates: StateFlow<Map<Int, DownloadState>> = _downloadStates.asStateFlow()

    private val downloadQueue = MutableStateFlow<MutableList<DownloadTask>>(mutableListOf())
    /**
     * These are the ids whose coroutine has been launched and has not yet reached its finally
     * block.
     */
    private val activeDownloads = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Jobs are kept by id so cancelDownload can reach them; an entry is removed when its job
     * finishes.
     */
    private val downloadJobs = mutableMapOf<Int, Job>()

    /**
     * This matches on the id followed by an underscore, so id 1 finds "1_a.mp3" but not
     * "12_a.mp3". It returns null before initialize or when nothing matches.
     */
    fun getLocalAudioPath(audioId: Int): String? {
        val files = cacheDir?.listFiles()?.find { it.name.startsWith("${audioId}_") }
        return files?.absolutePath
    }

    fun isAudioCached(audioId: Int): Boolean {
        return getLocalAudioPath(audioId) != null
    }

    /**
     * The same id may be queued more than once. Only one job per id starts, and that job's finally
     * block removes every task for the id.
     */
    @Synchronized
    fun downloadAudio(audioId: Int, audioUrl: String, fileName: String) {
        val task = DownloadTask(audioId, audioUrl, fileName)
        downloadQueue.value.add(task)
        processDownloadQueue()
    }

    /**
     * Each Triple is read as audioId, audioUrl, fileName, in that order.
     */
    fun downloadMultipleAudios(audioList: List<Triple<Int, String, String>>) {
        audioList.forEach { (audioId, audioUrl, fileName) ->
            downloadAudio(audioId, audioUrl, fileName)
        }
    }

    /**
     * This runs under the object lock, both from downloadAudio and from each finished job, so two
     * scans cannot start the same task.
     */
    @Synchronized
    private fun processDownloadQueue() {
        val queue = downloadQueue.value.toList()
        val active = activeDownloads.value

        // Only the free slots are filled, one task per id.
        val tasksToStart = queue.filter { task -> task.audioId !in active }
            .distinctBy { it.audioId }
            .take((MAX_CONCURRENT_DOWNLOADS - active.size).coerceAtLeast(0))

        // For example, with active {4,5} and queue [4,6,6,7], the filter gives [6,6,7], distinctBy
        // gives [6,7], and take(1) starts only 6.
        tasksToStart.forEach { task ->
            startDownload(task)
        }
    }

    private fun startDownload(task: DownloadTask) {
        if (!isInitialized) {
            throw IllegalStateException("AudioDownloadManager must be initialized before starting a download.")
        }

        // An existing file counts as done, so the id's tasks are dropped without touching its
        // state.
        if (isAudioCached(task.audioId)) {
            Log.d(TAG, "Audio ${task.audioId} already cached")
            removeFromQueue(task.audioId)
            return
        }

        // The id counts as active before the job starts, so the next queue scan sees it.
        activeDownloads.update { it + task.audioId }
        // Each download gets its own scope on the IO dispatcher. The returned Job is stored after
        // launch so cancelDownload can stop it.
        val job = CoroutineScope(Dispatchers.IO).launch {
            try {
                Log.d(TAG, "Starting download: ${task.fileName}")
                updateDownloadState(task.audioId) { state ->
                    state.copy(progress = 0f, isDownloading = true, error = null)
                }

                val cache = cacheDir ?: throw IllegalStateException("缓存目录未初始化")

                // Any character other than a letter, digit, dot or hyphen becomes an underscore,
                // so "my song?.mp3" becomes "my_song_.mp3".
                val safeFileName = task.fileName.replace("[^a-zA-Z0-9.-]".toRegex(), "_")
                val outputFile = File(cache, "${task.audioId}_${safeFileName}")

                // ✅ 检查缓存目录
                if (!cache.exists()) {
                    val created = cache.mkdirs()
                    if (!created) {
                        throw Exception("无法创建缓存目录: ${cache.absolutePath}")
                    }
                }

                if (!cache.canWrite()) {
                    throw Exception("缓存目录无写入权限: ${cache.absolutePath}")
                }

                // ✅ 删除已存在的文件
                if (outputFile.exists()) {
                    val deleted = outputFile.delete()
                    if (!deleted) {
                        Log.w(TAG, "无法删除已存在的文件: ${outputFile.absolutePath}")
                    }
                }

                val url = URL(task.audioUrl)
                val connection = url.openConnection()
                connection.connectTimeout = TIMEOUT_MS.toInt()
                connection.readTimeout = TIMEOUT_MS.toInt()
                connection.connect()

                // This is -1 when the server sends no length; progress then stays 0 until the
                // final update sets it to 1.
                val totalSize = connection.contentLengthLong
                var downloadedSize = 0L
                val buffer = ByteArray(8192)
                var lastProgressUpdate = System.currentTimeMillis()

                connection.getInputStream().use { input ->
                    FileOutputStream(outputFile).use { output ->
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            // A cancelled download stops here, before the next buffer is written.
                            ensureActive()
                            output.write(buffer, 0, bytesRead)
                            downloadedSize += bytesRead

                            val currentTime = System.currentTimeMillis()
                            // Progress is published at most about once per 100 ms to limit
                            // emissions. For example, 3 MB read of 10 MB gives 0.3.
                            if (currentTime - lastProgressUpdate > 100) {
                                val progress = if (totalSize > 0) {
                                    downloadedSize.toFloat() / totalSize
                                } else {
                                    0f
                                }

                                updateDownloadState(task.audioId) { state ->
                                    state.copy(progress = progress)
                                }
                                lastProgressUpdate = currentTime
                            }
                        }
                    }
                }

                // A missing or zero-length file is treated as a failure and goes to the catch
                // block.
                if (outputFile.exists() && outputFile.length() > 0) {
                    updateDownloadState(task.audioId) { state ->
                        state.copy(
                            progress = 1f,
                            isDownloaded = true,
                            isDownloading = false,
                            filePath = outputFile.absolutePath
                        )
                    }
                    Log.d(TAG, "✅ 下载完成: ${task.fileName} (${outputFile.length()} bytes)")
                } else {
                    throw Exception("下载的文件无效或为空: ${outputFile.absolutePath}")
                }

            } catch (e: Exception) {
                // CancellationException is an Exception, so a cancelled job lands here too and
                // records a cancel message. The exception is not rethrown.
                Log.e(TAG, "Download failed: ${task.fileName}", e)
                // A partly written file would count as cached, so it is deleted.
                getLocalAudioPath(task.audioId)?.let { File(it).delete() }
                updateDownloadState(task.audioId) { state ->
                    state.copy(isDownloading = false, error = if (e is CancellationException) "下载已取消" else "下载失败: ${e.message}")
                }
            } finally {
                // This runs after success, failure or cancel. Rescanning the queue here is what
                // starts the next waiting task.
                activeDownloads.update { it - task.audioId }
                removeFromQueue(task.audioId)
                downloadJobs.remove(task.audioId)
                processDownloadQueue()
            }
        }

        downloadJobs[task.audioId] = job
    }

    /**
     * A changed copy of the map replaces it, so the StateFlow emits a new instance and collectors
     * see the change; update retries on a concurrent change, so no download's state is lost. An id
     * with no entry starts from a default DownloadState.
     */
    private fun updateDownloadState(audioId: Int, update: (DownloadState) -> DownloadState) {
        _downloadStates.update { states -> states + (audioId to update(states[audioId] ?: DownloadState(audioId))) }
    }

    @Synchronized
    private fun removeFromQueue(audioId: Int) {
        // The queue is copied and the copy is assigned back, so the StateFlow's value is replaced
        // rather than changed in place.
        val queue = downloadQueue.value.toMutableList()
        queue.removeAll { it.audioId == audioId }
        downloadQueue.value = queue
    }

    /**
     * Cancelling is cooperative: the job stops at its next ensureActive, but its state and slot
     * are cleared here at once. The cancelled job's own finally block then rescans the queue.
     */
    fun cancelDownload(audioId: Int) {
        downloadJobs[audioId]?.cancel()
        updateDownloadState(audioId) { state ->
            state.copy(isDownloading = false, error = "下载已取消")
        }
        activeDownloads.update { it - audioId }
        removeFromQueue(audioId)
        downloadJobs.remove(audioId)
    }

    /**
     * The cached file is deleted first; otherwise startDownload would find it and skip the
     * download. The state is reset before the task is queued again.
     */
    fun retryDownload(audioId: Int, audioUrl: String, fileName: String) {
        val localPath = getLocalAudioPath(audioId)
        if (localPath != null) {
            File(localPath).delete()
        }

        updateDownloadState(audioId) { state ->
            state.copy(progress = 0f, isDownloaded = false, isDownloading = false, error = null)
        }

        downloadAudio(audioId, audioUrl, fileName)
    }

    /**
     * Every file in the directory is deleted and the state map is emptied; the queue and running
     * jobs are left as they are.
     */
    fun clearCache() {
        cacheDir?.listFiles()?.forEach { it.delete() }
        _downloadStates.value = emptyMap()
        Log.d(TAG, "Cache cleared")
    }

    fun getCacheSize(): Long {
        // This sums file sizes in bytes and returns 0 before initialize.
        return cacheDir?.listFiles()?.sumOf { if (it.exists()) it.length() else 0L } ?: 0L
    }

    /**
     * "failed" counts every state with an error, cancelled ones included, and a state can fall
     * into more than one count.
     */
    fun getDownloadStats(): Map<String, Any> {
        val stats = downloadStates.value
        return mapOf(
            "total" to stats.size,
            "downloaded" to stats.values.count { it.isDownloaded },
            "downloading" to stats.values.count { it.isDownloading },
            "failed" to stats.values.count { it.error != null },
            "cacheSize" to getCacheSize()
        )
    }
}
