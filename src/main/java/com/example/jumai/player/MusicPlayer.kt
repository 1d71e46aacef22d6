/*
 * Runs one app-wide MediaPlayer that plays a single track at a time, and exposes its state
 * (current track, playing flag, position, duration, mode, queue, cache source) as read-only
 * StateFlows. initialize must run first to supply the cache manager and preferences, and it also
 * reloads the saved queue. A track starts through playAudio, which tears down the old player,
 * tells PlaybackCoordinator, then resolves a cached or remote path on IO and prepares a new player
 * asynchronously. The prepared callback sets the playing flag and starts a 100 ms position poll.
 * Queue methods change the in-memory list at once and copy each change into UserPreferences from a
 * coroutine, while completion and next/previous pick the following index from the play mode.
 */
package com.example.jumai.player

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.example.jumai.cache.CacheManager
import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 音乐播放器（单例）
 * 
 * 功能：
 * 1. 基础播放控制：播放、暂停、继续、停止、Seek
 * 2. 播放队列管理：列表、随机、循环
 * 3. 集成缓存系统：自动使用缓存或在线播放
 * 4. 状态管理：播放状态、进度、当前音效
 * 5. 与用户偏好集成：播放队列
 * 6. 播放协调：播放和停止时通知PlaybackCoordinator
 */
object MusicPlayer : MusicPlayerInterface {
    
    private const val TAG = "MusicPlayer"
    
    private var context: Context? = null
    /**
     * Holds the player for the current track, or null after stop, release or a failed start; each
     * new track gets a fresh instance rather than reusing this one.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var cacheManager: CacheManager? = null
    private var userPreferences: UserPreferences? = null
    
    /**
     * Main dispatcher, so player callbacks, the progress loop and most flow updates run on the
     * main thread; only blocks that switch to Dispatchers.IO leave it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var progressUpdateJob: Job? = null
    
    // 当前播放状态
    private val _currentAudio = MutableStateFlow<AudioEffect?>(null)
    val currentAudio: StateFlow<AudioEffect?> = _currentAudio.asStateFlow()
    
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    
    private val _playMode = MutableStateFlow(PlayMode.SEQUENCE)
    val playMode: StateFlow<PlayMode> = _playMode.asStateFlow()
    
    // 播放队列
    private val _playlist = MutableStateFlow<List<Int>>(emptyList()) // 音效ID列表
    val playlist: StateFlow<List<Int>> = _playlist.asStateFlow()
    
    // 当前播放索引
    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()
    
    // 是否从缓存播放
    private val _isPlayingCached = MutableStateFlow(false)
    val isPlayingCached: StateFlow<Boolean> = _isPlayingCached.asStateFlow()
    
    // 当前音量
    private var currentVolume: Float = 1.0f
    
    /**
     * 初始化音乐播放器
     */
    fun initialize(
        context: Context,
        cacheManager: CacheManager,
        userPreferences: UserPreferences
    ) {
        this.context = context
        this.cacheManager = cacheManager
        this.userPreferences = userPreferences
        
        try {
            // Restoring runs on IO after initialize has already returned, so the queue may still
            // be empty for a short time. Only the ID list is restored; the current index stays at
            // 0. Failures inside the coroutine are caught by the inner try, not the outer one.
            scope.launch(Dispatchers.IO) {
                // 恢复播放列表
                try {
                    val playlist = userPreferences.playlistFlow.first()
                    val audioIds = playlist.items.map { it.audioId }
                    // An empty saved queue leaves the in-memory list untouched instead of
                    // overwriting it.
                    if (audioIds.isNotEmpty()) {
                        _playlist.value = audioIds
                        Log.d(TAG, "播放列表已恢复: ${audioIds.size} 个音效")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "恢复播放列表失败", e)
                }
            }
            
            Log.d(TAG, "音乐播放器初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "音乐播放器初始化失败", e)
        }
    }
    
    /**
     * 播放音效
     */
    fun playAudio(audio: AudioEffect) {
        try {
            // 如果正在播放同一个音效，不重复启动
            if (_currentAudio.value?.id == audio.id && _isPlaying.value) {
                return
            }
            
            // 停止当前播放
            stopProgressUpdate() // ⭐ 立即停止旧的进度更新
            // The old player is torn down synchronously, before the coordinator call, so two
            // tracks never sound together while the new path is being resolved.
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            
            // ⭐ 先通知播放协调器
            scope.launch {
                try {
                    // The coordinator is told before the new player exists; if it throws, playback
                    // still starts through the catch branch, so a coordinator failure never blocks
                    // music.
                    PlaybackCoordinator.notifyMusicStarting(audio.id)
                    // 然后启动播放（准备完成后会设置 _isPlaying = true）
                    startPlayAudioInternal(audio)
                } catch (e: Exception) {
                    Log.e(TAG, "通知协调器失败: ${e.message}", e)
                    // 降级方案：直接启动播放
                    startPlayAudioInternal(audio)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "播放失败", e)
        }
    }
    
    /**
     * 启动音频播放（内部方法）
     */
    private fun startPlayAudioInternal(audio: AudioEffect) {
        // 获取播放路径（优先缓存）- 异步调用
        scope.launch {
            try {
                // Path lookup may touch disk or network, so it runs on IO. With no cache manager,
                // or a null result, the raw audioUrl is used.
                val playbackPath = withContext(Dispatchers.IO) {
                    cacheManager?.getPlaybackPath(
                        audioId = audio.id,
                        audioName = audio.name,
                        audioUrl = audio.audioUrl
                    ) ?: audio.audioUrl
                }
                
                // 判断是否是本地文件
                val isLocalFile = playbackPath.startsWith("/storage") || 
                                  playbackPath.startsWith("/data") || 
                                  !playbackPath.startsWith("http")
                
                _isPlayingCached.value = isLocalFile
                
                val source = if (isLocalFile) "本地缓存" else "网络"
                Log.d(TAG, "播放源: $source, 路径: $playbackPath")
                
                // 创建MediaPlayer
                // A player made meanwhile by an earlier playAudio whose path came back first is
                // released, so only the newest one plays; the field is cleared first, so a source
                // that fails below leaves no released player in it.
                mediaPlayer?.release()
                mediaPlayer = null
                mediaPlayer = MediaPlayer().apply {
                    // 设置数据源
                    setDataSourceOrRelease(playbackPath)
                    // 新的播放器使用当前音量
                    setVolume(currentVolume, currentVolume)
                    
                    // 设置监听器
                    setOnPreparedListener { mp ->
                        // 准备完成，开始播放
                        mp.start()
                        // The flag must be true before startProgressUpdate, because the poll loop
                        // exits as soon as it reads false.
                        _isPlaying.value = true
                        // MediaPlayer reports duration in milliseconds; until this point the
                        // duration flow still holds the previous track's value.
                        _duration.value = mp.duration.toLong()
                        startProgressUpdate()
                        Log.d(TAG, "开始播放: ${audio.name}")
                    }
                    
                    setOnCompletionListener {
                        // 播放完成
                        _isPlaying.value = false
                        stopProgressUpdate()
                        // Chooses and starts the next track from the play mode; see
                        // onAudioComplete.
                        onAudioComplete()
                    }
                    
                    setOnErrorListener { _, what, extra ->
                        Log.e(TAG, "播放错误: what=$what, extra=$extra")
                        _isPlaying.value = false
                        stopProgressUpdate()
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener and the queue does not advance.
                        true
                    }
                    
                    // 设置循环模式
                    if (_playMode.value == PlayMode.LOOP) {
                        // The mode is read once, at creation; later changes reach this player only
                        // through togglePlayMode.
                        isLooping = true
                    }
                    
                    // 准备播放
                    prepareAsync()
                }
                
                // Published only after a player is built, so if path lookup throws, the previous
                // track stays shown as current.
                _currentAudio.value = audio
                
            } catch (e: Exception) {
                Log.e(TAG, "获取播放路径失败", e)
                _isPlaying.value = false
                stopProgressUpdate()
            }
        }
    }
    
    /**
     * 播放音效（通过ID）
     */
    fun playAudioById(audioId: Int) {
        // Looks the ID up in AudioDatabase; an unknown ID is only logged and leaves the current
        // playback untouched.
        val audio = AudioDatabase.getById(audioId)
        if (audio != null) {
            playAudio(audio)
        } else {
            Log.e(TAG, "未找到音效: ID=$audioId")
        }
    }
    
    /**
     * 播放/暂停切换
     */
    fun togglePlayPause() {
        // With no player (stopped, for example by an effect in exclusive mode) the shown track
        // plays again from the start.
        mediaPlayer?.let {
            if (it.isPlaying) {
                pause()
            } else {
                resume()
            }
        } ?: _currentAudio.value?.let { playAudio(it) }
    }
    
    /**
     * 暂停播放
     */
    fun pause() {
        val player = mediaPlayer
        if (player != null) {
            try {
                if (player.isPlaying) {
                    player.pause()
                    _isPlaying.value = false
                    // The position flow keeps its last polled value, so the UI shows where
                    // playback paused.
                    stopProgressUpdate()
                    Log.d(TAG, "✅ 暂停播放，当前位置: ${player.currentPosition}ms, 总时长: ${player.duration}ms")
                } else {
                    Log.d(TAG, "⚠️ 音乐未在播放，无需暂停")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ 暂停播放失败: ${e.message}", e)
                _isPlaying.value = false
            }
        } else {
            Log.w(TAG, "⚠️ MediaPlayer为null，无法暂停")
        }
    }
    
    /**
     * 继续播放
     */
    fun resume() {
        Log.d(TAG, "resume() 被调用，当前_isPlaying=${_isPlaying.value}")
        val player = mediaPlayer
        if (player != null) {
            try {
                Log.d(TAG, "检查mediaPlayer状态: isPlaying=${player.isPlaying}, prepared=${player.duration > 0}")
                // If start() throws on an unprepared player, the catch clears the playing flag.
                if (!player.isPlaying) {
                    Log.d(TAG, "调用mp.start()来恢复播放")
                    player.start()
                    
                    // 确保播放真的开始了
                    if (player.isPlaying) {
                        Log.d(TAG, "✅ mp.start()成功，当前位置=${player.currentPosition}ms")
                    } else {
                        Log.w(TAG, "⚠️ mp.start()调用但isPlaying仍为false")
                    }
                    
                    // Set whether or not start() took effect; the check above only logs.
                    _isPlaying.value = true
                    Log.d(TAG, "已设置_isPlaying=true")
                    
                    // 安全调用startProgressUpdate
                    try {
                        // Restarts the 100 ms poll that pause cancelled.
                        startProgressUpdate()
                        Log.d(TAG, "✅ 继续播放 - startProgressUpdate已启动")
                    } catch (e: Exception) {
                        Log.w(TAG, "⚠️ startProgressUpdate失败，但播放继续: ${e.message}")
                        // 即使进度更新失败，也继续播放
                    }
                } else {
                    // ⭐ 已经在播放，确保_isPlaying状态同步
                    Log.d(TAG, "⚠️ 音乐已在播放，无需resume，设置_isPlaying=true确保状态同步")
                    _isPlaying.value = true
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ 继续播放失败: ${e.message}", e)
                _isPlaying.value = false
            }
        } else {
            // With no player there is nothing to resume; unlike togglePlayPause, this does not
            // restart the current track.
            val currentAudio = _currentAudio.value
            Log.w(TAG, "❌ MediaPlayer为null，无法resume，当前音频=${currentAudio?.name}")
        }
    }
    
    /**
     * 停止播放
     */
    fun stop() {
        // The poll is cancelled before the player is released, so it never reads a released
        // instance.
        stopProgressUpdate() // ⭐ 立即停止进度更新
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        _isPlaying.value = false
        _currentPosition.value = 0L
        Log.d(TAG, "停止播放")
        
        // ⭐ 通知协调器音乐已停止
        scope.launch {
            try {
                PlaybackCoordinator.notifyMusicStopped()
            } catch (e: Exception) {
                Log.e(TAG, "通知协调器失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * Seek到指定位置
     */
    fun seekTo(position: Long) {
        // MediaPlayer takes an Int offset, so the Long is narrowed; the flow is updated at once,
        // even with no player, rather than waiting for the next poll.
        mediaPlayer?.seekTo(position.toInt())
        _currentPosition.value = position
    }
    
    /**
     * 播放下一首
     */
    fun playNext() {
        val playlist = _playlist.value
        if (playlist.isEmpty()) return
        
        // Example with 3 entries: SEQUENCE goes 0→1→2→0, RANDOM may pick the current index again,
        // LOOP replays the same index.
        val nextIndex = when (_playMode.value) {
            PlayMode.SEQUENCE -> {
                if (_currentIndex.value < playlist.size - 1) {
                    _currentIndex.value + 1
                } else {
                    0 // 回到第一首
                }
            }
            PlayMode.RANDOM -> {
                (0 until playlist.size).random()
            }
            PlayMode.LOOP -> {
                _currentIndex.value // 单曲循环不切换
            }
        }
        
        _currentIndex.value = nextIndex
        // The index is stored before the ID lookup, so it advances even if the ID is missing from
        // AudioDatabase.
        playAudioById(playlist[nextIndex])
    }
    
    /**
     * 播放上一首
     */
    fun playPrevious() {
        val playlist = _playlist.value
        if (playlist.isEmpty()) return
        
        // In SEQUENCE, index 0 wraps to the last entry; with 3 entries 0→2.
        val prevIndex = when (_playMode.value) {
            PlayMode.SEQUENCE -> {
                if (_currentIndex.value > 0) {
                    _currentIndex.value - 1
                } else {
                    playlist.size - 1
                }
            }
            PlayMode.RANDOM -> {
                (0 until playlist.size).random()
            }
            PlayMode.LOOP -> {
                _currentIndex.value
            }
        }
        
        _currentIndex.value = prevIndex
        playAudioById(playlist[prevIndex])
    }
    
    /**
     * 设置播放列表
     */
    fun setPlaylist(audioIds: List<Int>, startIndex: Int = 0) {
        // Both flows are replaced before saving; the index is not checked against the list.
        _playlist.value = audioIds
        _currentIndex.value = startIndex
        
        // 保存到用户偏好
        scope.launch {
            userPreferences?.clearPlaylist()
            audioIds.forEach { id ->
                userPreferences?.addToPlaylist(id)
            }
        }
        
        // 播放指定索引的音效
        if (audioIds.isNotEmpty() && startIndex < audioIds.size) {
            playAudioById(audioIds[startIndex])
        }
    }
    
    /**
     * 切换播放模式
     */
    fun togglePlayMode() {
        // Cycles SEQUENCE → LOOP → RANDOM → SEQUENCE.
        _playMode.value = when (_playMode.value) {
            PlayMode.SEQUENCE -> PlayMode.LOOP
            PlayMode.LOOP -> PlayMode.RANDOM
            PlayMode.RANDOM -> PlayMode.SEQUENCE
        }
        
        // 单曲循环模式
        mediaPlayer?.isLooping = _playMode.value == PlayMode.LOOP
        
        Log.d(TAG, "播放模式切换为: ${_playMode.value}")
    }
    
    /**
     * 添加到播放队列
     */
    fun addToQueue(audioId: Int) {
        // Appends without checking for duplicates, so one ID can sit in the queue more than once.
        val currentList = _playlist.value.toMutableList()
        currentList.add(audioId)
        _playlist.value = currentList
        
        // 保存到用户偏好
        scope.launch {
            userPreferences?.addToPlaylist(audioId)
        }
        
        val audio = AudioDatabase.getById(audioId)
        Log.d(TAG, "添加到播放队列: ${audio?.name ?: "音效$audioId"}")
    }
    
    /**
     * 批量添加到播放队列
     */
    fun addToQueue(audioIds: List<Int>) {
        val currentList = _playlist.value.toMutableList()
        currentList.addAll(audioIds)
        _playlist.value = currentList
        
        // 保存到用户偏好
        scope.launch {
            audioIds.forEach { id ->
                userPreferences?.addToPlaylist(id)
            }
        }
        
        Log.d(TAG, "添加${audioIds.size}个音效到播放队列")
    }
    
    /**
     * 从播放队列移除
     */
    fun removeFromQueue(audioId: Int) {
        val currentList = _playlist.value.toMutableList()
        // indexOf and remove both act on the first occurrence only; later duplicates stay.
        val removedIndex = currentList.indexOf(audioId)
        currentList.remove(audioId)
        _playlist.value = currentList
        
        // 调整当前索引
        if (removedIndex >= 0 && removedIndex < _currentIndex.value) {
            // The track that is playing is not stopped, even when it is the one removed.
            _currentIndex.value = (_currentIndex.value - 1).coerceAtLeast(0)
        }
        // Removing the current last entry leaves the index on the entry that is now last.
        _currentIndex.value = _currentIndex.value.coerceAtMost((currentList.size - 1).coerceAtLeast(0))
        
        // 从用户偏好移除
        scope.launch {
            userPreferences?.removeFromPlaylist(audioId)
        }
        
        val audio = AudioDatabase.getById(audioId)
        Log.d(TAG, "从播放队列移除: ${audio?.name ?: "音效$audioId"}")
    }
    
    /**
     * 清空播放队列
     */
    fun clearPlaylist() {
        // stop() also notifies the coordinator, so clearing the queue ends playback too.
        stop()
        _playlist.value = emptyList()
        _currentIndex.value = 0
        
        scope.launch {
            userPreferences?.clearPlaylist()
        }
        
        Log.d(TAG, "播放列表已清空")
    }
    
    /**
     * 播放完成回调
     */
    private fun onAudioComplete() {
        when (_playMode.value) {
            PlayMode.SEQUENCE -> {
                // 播放下一首
                if (_currentIndex.value < _playlist.value.size - 1) {
                    playNext()
                } else {
                    Log.d(TAG, "播放列表播放完成")
                }
            }
            PlayMode.LOOP -> {
                // 单曲循环：重新播放当前音效
                _currentAudio.value?.let { playAudio(it) }
            }
            PlayMode.RANDOM -> {
                playNext()
            }
        }
    }
    
    /**
     * 开始更新播放进度
     */
    private fun startProgressUpdate() {
        // Runs until cancelled or until the playing flag turns false. Position is sampled only
        // while the player reports playing, so a pause keeps the last value.
        progressUpdateJob = scope.launch {
            while (isActive && _isPlaying.value) {
                val player = mediaPlayer
                if (player != null) {
                    try {
                        if (player.isPlaying) {
                            _currentPosition.value = player.currentPosition.toLong()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "更新进度失败", e)
                    }
                }
                delay(100) // 每100ms更新一次
            }
        }
    }
    
    /**
     * 停止更新播放进度
     */
    private fun stopProgressUpdate() {
        // Cancels the loop; its next delay throws cancellation, so at most one more sample may be
        // written.
        progressUpdateJob?.cancel()
        progressUpdateJob = null
    }
    
    /**
     * 设置音量
     */
    override fun setVolume(volume: Float) {
        // Values are clamped to 0..1, e.g. 1.5 becomes 1.0; players created later start at the
        // stored volume.
        currentVolume = volume.coerceIn(0f, 1f)
        // Applies to the current player at once; players created later read currentVolume in
        // startPlayAudioInternal.
        mediaPlayer?.setVolume(currentVolume, currentVolume)
        Log.d(TAG, "设置音量: $currentVolume")
    }
    
    /**
     * 获取当前音量
     */
    override fun getCurrentVolume(): Float {
        // Returns the stored, clamped value, not a value read back from MediaPlayer.
        return currentVolume
    }
    
    /**
     * 获取播放音量
     */
    fun getVolume(): Float = currentVolume
    
    /**
     * 恢复播放指定音效
     * 
     * 与playAudioById相同
     */
    fun resumeAudio(audioId: Int) {
        Log.d(TAG, "🔄 恢复播放音乐: ID=$audioId")
        // Goes through playAudio, so the same ID already playing is left as is.
        playAudioById(audioId)
    }
    
    /**
     * 释放资源
     */
    fun release() {
        stopProgressUpdate()
        // Unlike stop(), release() calls no MediaPlayer.stop() and sends no coordinator notice.
        mediaPlayer?.release()
        mediaPlayer = null
        _isPlaying.value = false
        _currentPosition.value = 0L
        Log.d(TAG, "播放器资源已释放")
    }
    
    /**
     * 停止播放
     */
    override fun stopPlayback() {
        // Used through MusicPlayerInterface; same effect as stop(), including the coordinator
        // notice.
        stop()
    }
}
