/*
 * Plays one sound effect at a time through a single shared MediaPlayer and publishes its state
 * (current id, URL, volume, playing, position, looping, source path) as StateFlows for any screen
 * to observe. Public calls return at once and do their work in coroutines on the main scope,
 * serialised by mediaPlayerMutex around every replacement of the player. A play request releases
 * the old player, notifies PlaybackCoordinator, resolves a local or network path through
 * CacheManager, decides looping from the global and per-audio flags, builds the player with
 * retries and prepareAsync, and starts it from the prepared callback. Until setCacheManager and
 * setUserPreferences are called, URLs play directly and looping is neither loaded nor persisted.
 */
package com.example.jumai.player

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.example.jumai.cache.CacheManager
import com.example.jumai.data.local.AudioDatabase
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.download.CacheStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 独立的音频播放器，不依赖任何ViewModel
 * 任何界面都可以直接调用这个播放器
 */
object AudioPlayer : EffectPlayerInterface {
    
    private const val TAG = "AudioPlayer"

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // 调试模式开关（生产环境应设为false）
    private const val DEBUG_MODE = true
    
    // 状态管理
    private val _currentPlayingId = MutableStateFlow<Int?>(null)
    /**
     * Set only once a prepared player actually starts and cleared by resetPlayerState; while a new
     * effect is loading it still holds the previous id.
     */
    val currentPlayingId: StateFlow<Int?> = _currentPlayingId.asStateFlow()
    
    private val _currentAudioUrl = MutableStateFlow<String?>(null)
    val currentAudioUrl: StateFlow<String?> = _currentAudioUrl.asStateFlow()
    
    /**
     * Default 0.8; each new player gets this value before preparing, and setVolume keeps it within
     * 0..1.
     */
    private val _volume = MutableStateFlow(0.8f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    /**
     * Not updated continuously during playback: it is written only on pause, seekTo, a restored
     * start position, and reset to 0.
     */
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    
    // 循环播放状态
    private val _isLooping = MutableStateFlow(false)
    /**
     * The global loop switch, loaded once from preferences and changed by setLooping; playDirectly
     * ORs it with the per-audio flag.
     */
    val isLooping: StateFlow<Boolean> = _isLooping.asStateFlow()
    
    // 播放路径（用于缓存功能）
    private val _currentPlaybackPath = MutableStateFlow<String?>(null)
    /**
     * Path actually handed to MediaPlayer, which is either the cached file path from CacheManager
     * or the original URL when caching is unavailable or fails.
     */
    val currentPlaybackPath: StateFlow<String?> = _currentPlaybackPath.asStateFlow()
    
    // 播放来源（是否从缓存播放）
    private val _isPlayingCached = MutableStateFlow(false)
    val isPlayingCached: StateFlow<Boolean> = _isPlayingCached.asStateFlow()
    
    /**
     * The one live player; replacements go through mediaPlayerMutex so that a stale instance can
     * be recognised by identity in the prepared callback.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var appContext: Context? = null
    private var cacheManager: CacheManager? = null  // CacheManager用于智能缓存
    private var userPreferences: UserPreferences? = null  // 用户偏好设置存储

    /**
     * Held while releasing, creating, starting, pausing, resuming, seeking or changing volume and
     * loop, so these steps never interleave across coroutines.
     */
    private val mediaPlayerMutex = Mutex()
    /**
     * Number of failed creation attempts for the current play request; playDirectly resets it to 0
     * before each creation.
     */
    private var initRetryCount = 0
    private val maxInitRetries = 3
    /**
     * Start position waiting for the player to be prepared; startPreparedPlayback consumes it and
     * resetPlayerState clears it.
     */
    private var pendingSeekPosition: Long? = null
    
    /**
     * Only the first context is kept; later calls leave the stored application context unchanged.
     */
    fun initialize(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }
    
    /**
     * 设置 CacheManager（智能缓存处理）
     */
    fun setCacheManager(manager: CacheManager) {
        // Until this is called, startPlayInternal plays the given URL directly and the cache
        // queries below return their defaults.
        cacheManager = manager
        Log.d("AudioPlayer", "✅ CacheManager 已设置")
    }
    
    /**
     * 设置 UserPreferences（用户偏好设置存储）
     */
    fun setUserPreferences(preferences: UserPreferences) {
        // Setting preferences triggers an asynchronous load of the stored global loop flag.
        userPreferences = preferences
        // 初始化完成后，从存储加载循环状态
        loadLoopingState()
        Log.d("AudioPlayer", "✅ UserPreferences 已设置，已加载循环状态")
    }
    
    /**
     * 从存储加载循环状态
     */
    private fun loadLoopingState() {
        // Reads the preference asynchronously; _isLooping keeps its previous value until this
        // completes, so a play() started before this finishes may use the old flag.
        scope.launch {
            try {
                userPreferences?.let {
                    // first() reads the stored value once; later changes to the stored flow are
                    // not followed, so only setLooping updates _isLooping afterwards.
                    val loop = it.isLooping.first()
                    _isLooping.value = loop
                    Log.d(TAG, "📂 加载循环状态: $loop")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ 加载循环状态失败: ${e.message}", e)
            }
        }
    }
    
    /**
     * 播放音频文件
     * @param audioId 音频ID
     * @param audioUrl 音频URL或路径
     */
    fun play(audioId: Int, audioUrl: String) {
        // A start position of 0 leaves no pending seek, so playback begins at the beginning.
        playFromPosition(audioId, audioUrl, 0L)
    }

    /**
     * 从指定位置播放音频文件
     * @param audioId 音频ID
     * @param audioUrl 音频URL或路径
     * @param startPosition 起始播放位置（毫秒）
     */
    fun playFromPosition(audioId: Int, audioUrl: String, startPosition: Long) {
        if (DEBUG_MODE) {
            Log.d("AudioPlayer", "▶️ 播放音频: ID=$audioId, 起始位置=${startPosition}ms")
        }
        
        // 如果正在播放同一个音效，则停止播放
        if (_currentPlayingId.value == audioId && _isPlaying.value) {
            // The toggle applies only while _isPlaying is true; calling play for the same id while
            // it is paused reloads it from startPosition instead of stopping it.
            Log.d("AudioPlayer", "同一个音效正在播放，停止播放")
            stop()
            return
        }
        
        // Recorded before the coroutine starts, e.g. 15000 stays 15000 and 0 or a negative value
        // becomes null; stopMediaPlayerInternal below does not touch it, so it survives until the
        // player is prepared.
        pendingSeekPosition = startPosition.takeIf { it > 0 }

        // The caller returns immediately; release, coordinator notice and loading happen later on
        // the main dispatcher in this order.
        scope.launch {
            // 先释放上一个 MediaPlayer，保留待跳转位置
            mediaPlayerMutex.withLock {
                // Only releases the player; the state flows are kept, so observers still see the
                // previous effect until the new one starts or the load fails.
                stopMediaPlayerInternal()
            }
            // Playback must go ahead even if the coordinator fails, so a failure is only logged.
            try {
                // 通知协调器有效果音即将开始播放
                PlaybackCoordinator.notifyEffectStarting(audioId)
            } catch (e: Exception) {
                Log.e("AudioPlayer", "通知协调器失败: ${e.message}", e)
                // 通知失败仍继续播放
            }
            // 启动播放逻辑
            startPlayInternal(audioId, audioUrl)
        }
    }
    
    /**
     * 停止当前播放的音效（挂起版本）
     * 确保在开始新音效前，原音效已经完全停止、资源已释放
     */
    private suspend fun stopAndWait() {
        // Releasing, resetting and notifying all happen under one lock, so a play request cannot
        // create a new player halfway through this teardown.
        mediaPlayerMutex.withLock {
            // 停止并释放 MediaPlayer
            stopMediaPlayerInternal()
            // 重置所有状态
            resetPlayerState()
            // 通知协调器音效已停止
            try {
                PlaybackCoordinator.notifyEffectStopped()
            } catch (e: Exception) {
                Log.e("AudioPlayer", "通知协调器失败: ${e.message}", e)
            }
        }
    }

    /**
     * 启动新的播放流程：经 CacheManager 取得播放路径（本地文件或网络URL）
     */
    private suspend fun startPlayInternal(audioId: Int, audioUrl: String) {
        // 保存音频URL
        _currentAudioUrl.value = audioUrl
        
        // 必须先检查CacheManager是否初始化
        val manager = cacheManager
        // Without a manager the URL itself is played, and _isPlayingCached keeps whatever value it
        // had before.
        if (manager == null) {
            Log.e("AudioPlayer", "❌ CacheManager 未初始化，无法使用智能缓存功能")
            // 如果CacheManager未初始化，直接播放（降级策略，但不推荐）
            _currentPlaybackPath.value = audioUrl
            playDirectly(audioId, audioUrl)
            return
        }
        
        try {
            // The name is only passed to CacheManager; an id with no database entry, e.g. 7, is
            // named "Audio_7".
            val audioEffect = AudioDatabase.getById(audioId)
            val audioName = audioEffect?.name ?: "Audio_$audioId"
            if (DEBUG_MODE) {
                Log.d("AudioPlayer", "🔍 查询缓存: ID=$audioId, 名称=$audioName")
            }
            // 使用缓存管理器获取播放路径（本地文件或网络URL）
            val playbackPath = manager.getPlaybackPath(
                audioId,
                audioName,
                audioUrl
            )
            // 判断是否使用本地缓存
            val isUsingCache = playbackPath.startsWith("/storage") || playbackPath.startsWith("/data") || !playbackPath.startsWith("http")
            if (DEBUG_MODE) {
                Log.d("AudioPlayer", "📂 播放源: ${if (isUsingCache) "本地缓存" else "网络"}")
            }
            _currentPlaybackPath.value = playbackPath
            _isPlayingCached.value = isUsingCache
            playDirectly(audioId, playbackPath)
        } catch (e: Exception) {
            // Any exception from the database lookup or getPlaybackPath falls back to the original
            // URL, which is then marked as not cached.
            Log.e("AudioPlayer", "❌ 智能缓存播放失败，降级为直接播放: ${e.message}", e)
            // 降级为直接播放
            _currentPlaybackPath.value = audioUrl
            _isPlayingCached.value = false
            playDirectly(audioId, audioUrl)
        }
    }
    
    /**
     * 直接播放指定路径的音频
     */
    private suspend fun playDirectly(audioId: Int, audioPath: String) {
        if (DEBUG_MODE) {
            Log.d("AudioPlayer", "🎵 开始播放: ID=$audioId")
        }
        // Loops if either the global flag or this audio's own stored flag is set; the per-audio
        // flag alone cannot turn looping off while the global one is on. A failed lookup falls
        // back to playing once without looping (isAudioLooping gives false).
        val shouldLoop = _isLooping.value || isAudioLooping(audioId)
        if (DEBUG_MODE) {
            Log.d("AudioPlayer", "🔄 音效 $audioId 循环状态: $shouldLoop")
        }
        mediaPlayerMutex.withLock {
            try {
                // Released again under this lock because another play request may have created a
                // player after playFromPosition released the previous one, and two players must
                // not exist at once.
                stopMediaPlayerInternal()
                initRetryCount = 0
                createMediaPlayerWithRetry(audioId, audioPath, shouldLoop)
            } catch (e: Exception) {
                Log.e("AudioPlayer", "❌ 播放失败: ${e.message}", e)
                // Reached only after every creation attempt failed; the flows and pending seek are
                // cleared so observers show nothing playing.
                resetPlayerState()
            }
        }
    }
    
    /**
     * MediaPlayer初始化重试机制
     */
    private suspend fun createMediaPlayerWithRetry(audioId: Int, audioPath: String, shouldLoop: Boolean = false) {
        // Up to three attempts in all, using counts 0, 1 and 2.
        while (initRetryCount < maxInitRetries) {
            try {
                // 逐级增加等待时间：100ms, 200ms
                if (initRetryCount > 0) {
                    Log.w("AudioPlayer", "🔄 重试创建MediaPlayer ($initRetryCount/$maxInitRetries)")
                    // The wait grows with the failure count: 0 ms before the first attempt, 100 ms
                    // before the second, 200 ms before the third.
                    delay(100L * initRetryCount)
                }
                
                // 创建新的MediaPlayer实例
                val newPlayer = MediaPlayer().apply {
                    // 设置数据源
                    Log.d("AudioPlayer", "设置数据源: $audioPath")
                    // Inside apply, setVolume(left, right) and setLooping call the MediaPlayer's
                    // own methods, not this object's setVolume(Float) and setLooping(Boolean), so
                    // nothing is relaunched or persisted here.
                    setDataSourceOrRelease(audioPath)
                    
                    // 在prepare之前设置音量和循环模式
                    setVolume(_volume.value, _volume.value)
                    Log.d("AudioPlayer", "设置音量: ${_volume.value}")
                    setLooping(shouldLoop)
                    if (shouldLoop) {
                        Log.d("AudioPlayer", "🔄 启用循环播放 (音效 $audioId)")
                    }
                    
                    // 设置监听器
                    setOnCompletionListener {
                        // The player's own looping decides, as either loop switch may have changed
                        // it since the player was made. With looping enabled this branch only logs;
                        // the player is never stopped or released here, so a looping track keeps
                        // its resources until stop() or another play().
                        if (it.isLooping) {
                            Log.d("AudioPlayer", "🔄 循环播放，重新开始 (音效 $audioId)")
                            // 循环播放模式下，MediaPlayer会自动重新开始
                            // 不需要手动调用 start()，避免 IllegalStateException
                        } else {
                            Log.d("AudioPlayer", "✅ 播放完成")
                            scope.launch {
                                stopAndWait()
                            }
                        }
                    }
                    
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for it; stopAndWait then releases the player and
                    // clears all state.
                    setOnErrorListener { _, what, extra ->
                        Log.e("AudioPlayer", "❌ MediaPlayer错误 - what=$what, extra=$extra")
                        scope.launch {
                            stopAndWait()
                        }
                        true
                    }
                    
                    // prepareAsync returns before preparation ends and playDirectly releases the
                    // lock soon after, so the callback takes the lock itself; by then mediaPlayer
                    // has been assigned below.
                    setOnPreparedListener { mp ->
                        scope.launch {
                            mediaPlayerMutex.withLock {
                                // 已被停止或替换的实例不再启动
                                if (mp !== mediaPlayer) return@withLock
                                startPreparedPlayback(audioId, mp)
                            }
                        }
                    }
                    
                    // 开始异步准备
                    prepareAsync()
                }

                // 成功创建
                mediaPlayer = newPlayer
                Log.d("AudioPlayer", "✅ MediaPlayer创建成功")
                return
                
            } catch (e: Exception) {
                // A failed attempt is counted; the count is shared with the while condition and
                // the backoff delay above.
                initRetryCount++
                Log.w("AudioPlayer", "⚠️ MediaPlayer创建失败 ($initRetryCount/$maxInitRetries): ${e.message}")
                
                // On the third failure the exception goes to playDirectly's catch, which resets
                // the state.
                if (initRetryCount >= maxInitRetries) {
                    Log.e("AudioPlayer", "❌ MediaPlayer创建失败，已达到最大重试次数")
                    // 重试都失败了，抛出异常
                    throw e
                }
                
                // 清理失败的实例
                mediaPlayer?.release()
                mediaPlayer = null
            }
        }
    }
    
    /**
     * 准备完成后开始播放，并恢复待跳转的位置
     */
    private fun startPreparedPlayback(audioId: Int, mp: MediaPlayer) {
        // The id and playing flag become visible only here, after preparation, not when play was
        // requested.
        _currentPlayingId.value = audioId
        _isPlaying.value = true
        // 恢复播放位置（如果有）
        val seekPos = pendingSeekPosition
        seekPos?.let { position ->
            if (position > 0) {
                try {
                    Log.d(TAG, "⏩ 恢复到位置: ${position}ms")
                    // The seek is done before start so playback begins at the saved point; e.g. a
                    // pending 15000 seeks to 15 s, sets the position flow to 15000 and clears the
                    // pending value.
                    mp.seekTo(position.toInt())
                    _currentPosition.value = position
                    // Cleared only when the seek succeeds; after a failed seek playback still
                    // starts, from the beginning.
                    pendingSeekPosition = null
                    Log.d(TAG, "✅ 位置恢复成功")
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 位置恢复失败: ${e.message}", e)
                }
            }
        }
        try {
            // If start throws, the flows are cleared so the effect is not shown as playing.
            mp.start()
            val source = if (_isPlayingCached.value) "本地缓存" else "网络URL"
            val posInfo = if (seekPos != null && seekPos > 0) ", 从${seekPos}ms继续" else ""
            Log.i(TAG, "✅ 播放成功: ID=$audioId, 来源=$source$posInfo")
        } catch (e: Exception) {
            Log.e(TAG, "❌ 启动播放失败: ${e.message}")
            resetPlayerState()
        }
    }
    
    /**
     * 停止并释放MediaPlayer资源
     */
    private fun stopMediaPlayerInternal() {
        // stop is called only while playing, but release runs either way; mediaPlayer is set to
        // null even if either call throws.
        try {
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            }
        } catch (e: Exception) {
            Log.e("AudioPlayer", "停止MediaPlayer出错: ${e.message}")
        }
        mediaPlayer = null
    }
    
    /**
     * 重置播放器状态
     */
    private fun resetPlayerState() {
        // Clears every playback flow and the pending seek but keeps volume and the looping flag;
        // it does not release the player, so callers release it first where needed.
        _currentPlayingId.value = null
        _currentAudioUrl.value = null
        _isPlaying.value = false
        _currentPosition.value = 0L
        _currentPlaybackPath.value = null
        _isPlayingCached.value = false
        pendingSeekPosition = null
        mediaPlayer = null
    }
    
    /**
     * 停止当前播放的音效
     */
    fun stop() {
        // Asynchronous: the player is stopped, state reset and coordinator told only once the
        // coroutine gets the lock.
        scope.launch {
            stopAndWait()
        }
    }
    
    /**
     * 暂停当前播放的音效（实现基类接口方法）
     */
    override fun pause() {
        scope.launch {
            // Reads and changes the player under the lock so a pause cannot hit a player that is
            // being replaced.
            mediaPlayerMutex.withLock {
                // ⭐ 入口日志
                val isPlaying = _isPlaying.value
                val currentId = _currentPlayingId.value
                Log.d(TAG, "pause() 被调用，当前_isPlaying=$isPlaying, 当前ID=$currentId")
                mediaPlayer?.let { mp ->
                    try {
                        if (mp.isPlaying) {
                            val currentPos = mp.currentPosition.toLong()
                            // The position is saved before pausing; it is not reset, so a later
                            // resume continues from the same point.
                            _currentPosition.value = currentPos
                            Log.d(TAG, "暂停音效播放，当前位置: ${currentPos}ms, 总时长: ${mp.duration}ms")
                            mp.pause()
                            _isPlaying.value = false
                            Log.d(TAG, "✅ 暂停播放成功，已保存位置: ${currentPos}ms")
                        } else {
                            Log.d(TAG, "⚠️ 音效未在播放，无需暂停")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "❌ 暂停播放失败: ${e.message}", e)
                        // After a failure the effect is shown as not playing while the player is
                        // kept.
                        _isPlaying.value = false
                    }
                } ?: run {
                    // With no player, for example before preparation finished or after a stop,
                    // nothing changes.
                    Log.w(TAG, "⚠️ MediaPlayer为null，无法暂停")
                }
            }
        }
    }
    
    /**
     * 恢复播放当前暂停的音效（实现基类接口方法）
     */
    override fun resume() {
        scope.launch {
            // Resumes only the existing player; a released player cannot be resumed and needs play
            // again.
            mediaPlayerMutex.withLock {
                // 检查当前状态
                val isPlayingBefore = _isPlaying.value
                val currentIdBefore = _currentPlayingId.value
                Log.d("AudioPlayer", "resume() 被调用，当前_isPlaying=$isPlayingBefore, 当前ID=$currentIdBefore")
                val player = mediaPlayer
                if (player != null) {
                    try {
                        Log.d("AudioPlayer", "检查mediaPlayer状态: isPlaying=${player.isPlaying}, prepared=${player.duration > 0}")
                        if (!player.isPlaying) {
                            Log.d("AudioPlayer", "调用start()来恢复播放")
                            // After start, _isPlaying is set to true even when the check below
                            // finds the player still not playing.
                            player.start()
                            // 检查是否真的开始播放了
                            if (player.isPlaying) {
                                Log.d("AudioPlayer", "✅ start()成功，当前位置=${player.currentPosition}ms")
                            } else {
                                Log.w("AudioPlayer", "⚠️ start()调用但isPlaying仍为false")
                            }
                            // 立即更新播放状态
                            _isPlaying.value = true
                            Log.d("AudioPlayer", "✅ 音效恢复播放成功")
                        } else {
                            Log.d("AudioPlayer", "⚠️ 音效已在播放，无需resume，设置_isPlaying=true")
                            // Brings the flag back in line when the player is already running.
                            _isPlaying.value = true
                        }
                    } catch (e: Exception) {
                        Log.e("AudioPlayer", "❌ 恢复播放失败: ${e.message}", e)
                        // 如果恢复失败，至少确保状态正确
                        _isPlaying.value = false
                    }
                } else {
                    Log.w("AudioPlayer", "❌ MediaPlayer为null，无法resume，当前音效=${_currentPlayingId.value}")
                }
            }
        }
    }
    
    /**
     * 跳转到指定位置
     * @param positionMs 目标位置（毫秒）
     */
    fun seekTo(positionMs: Long) {
        // With no player the request is dropped: neither the position flow nor the pending seek is
        // changed.
        scope.launch {
            mediaPlayerMutex.withLock {
                mediaPlayer?.let { player ->
                    try {
                        // MediaPlayer takes an Int of milliseconds, so the Long position is
                        // converted here.
                        player.seekTo(positionMs.toInt())
                        _currentPosition.value = positionMs
                        Log.d("AudioPlayer", "✅ 跳转到位置: ${positionMs}ms")
                    } catch (e: Exception) {
                        Log.e("AudioPlayer", "❌ 跳转失败: ${e.message}", e)
                    }
                }
            }
        }
    }
    
    /**
     * 设置播放音量（实现基类接口方法）
     * @param volume 音量值 (0.0 ~ 1.0)
     */
    override fun setVolume(volume: Float) {
        scope.launch {
            mediaPlayerMutex.withLock {
                // Out-of-range input is clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0; the
                // stored value is also used for players created later.
                val clampedVolume = volume.coerceIn(0f, 1f)
                _volume.value = clampedVolume
                mediaPlayer?.setVolume(clampedVolume, clampedVolume)
                Log.d("AudioPlayer", "设置音量: $clampedVolume")
            }
        }
    }
    
    /**
     * 从设置中更新音量
     * @param volume 音量值
     */
    fun updateVolumeFromSettings(volume: Float) {
        // Same asynchronous path as setVolume, so getCurrentVolume may still return the old value
        // right after this call.
        setVolume(volume)
    }
    
    /**
     * 获取当前音量 (实现基类接口方法)
     * @return 当前音量值 (0.0 ~ 1.0)
     */
    override fun getCurrentVolume(): Float = _volume.value
    
    /**
     * 检查指定音效是否正在播放
     */
    fun isPlayingAudio(audioId: Int): Boolean {
        // True only when this id is the current one and it is not paused, stopped or still
        // loading.
        return _currentPlayingId.value == audioId && _isPlaying.value
    }
    
    /**
     * 检查指定音效是否有缓存
     * @param audioId 音效ID
     * @return true表示有缓存，false表示无缓存
     */
    suspend fun isAudioCached(audioId: Int): Boolean {
        // Without a CacheManager every effect is reported as not cached.
        return cacheManager?.isCached(audioId) ?: false
    }
    
    /**
     * 获取指定音效的缓存信息
     * @param audioId 音效ID
     * @return 缓存文件大小（字节），无缓存返回0
     */
    suspend fun getAudioCacheSize(audioId: Int): Long {
        // Without a CacheManager the size is reported as 0.
        return cacheManager?.getCacheFileSize(audioId) ?: 0L
    }
    
    /**
     * 清除指定音效的缓存
     * @param audioId 音效ID
     */
    suspend fun clearAudioCache(audioId: Int) {
        // Without a CacheManager nothing is deleted, but the message is still logged.
        cacheManager?.deleteCacheForAudio(audioId)
        Log.d("AudioPlayer", "🗑️ 已清除音频 $audioId 的缓存")
    }
    
    /**
     * 获取缓存统计信息
     * @return 缓存统计信息，如果CacheManager未初始化则返回null
     */
    suspend fun getCacheStats(): CacheStats? {
        // Returns null when no CacheManager has been set.
        return cacheManager?.getCacheStats()
    }
    
    /**
     * 设置循环播放模式
     * @param looping 是否循环播放
     */
    fun setLooping(looping: Boolean) {
        // Updates the flow, the live player and storage under one lock, so the change also applies
        // to the effect currently playing.
        scope.launch {
            mediaPlayerMutex.withLock {
                _isLooping.value = looping
                mediaPlayer?.isLooping = looping
                // 保存循环状态
                try {
                    // The choice is persisted, so loadLoopingState restores it the next time preferences
                    // are set. With no userPreferences the state is applied but not persisted.
                    userPreferences?.setLooping(looping)
                    Log.d("AudioPlayer", "💾 保存循环状态: $looping")
                } catch (e: Exception) {
                    Log.e("AudioPlayer", "❌ 保存循环状态失败: ${e.message}", e)
                }
                Log.d("AudioPlayer", if (looping) "🔄 启用循环播放" else "⏸️ 禁用循环播放")
            }
        }
    }
    
    /**
     * 切换循环播放模式（全局模式）
     */
    fun toggleLooping() {
        // Flips the value read at call time; the write itself happens later in setLooping's
        // coroutine.
        setLooping(!_isLooping.value)
    }
    
    /**
     * 切换指定音效的循环播放状态（单音效模式）
     * @param audioId 音效ID
     * @return 新的循环状态
     */
    suspend fun toggleAudioLooping(audioId: Int): Boolean {
        return try {
            // Without preferences the new state is false, and a matching current player then has
            // looping switched off.
            val newState = userPreferences?.toggleAudioLooping(audioId) ?: false
            
            // 如果正在播放这个音效，立即更新MediaPlayer的循环状态
            if (_currentPlayingId.value == audioId && mediaPlayer != null) {
                // Written to the live player directly without the lock, overriding the looping
                // value combined from both flags when playback began.
                mediaPlayer?.isLooping = newState
                Log.d("AudioPlayer", "🔄 实时更新播放中的音效 $audioId 循环状态: $newState")
            }
            
            newState
        } catch (e: Exception) {
            Log.e("AudioPlayer", "❌ 切换音效循环状态失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 检查指定音效是否处于循环播放状态（单音效模式）
     * @param audioId 音效ID
     * @return true表示循环播放，false表示单次播放
     */
    suspend fun isAudioLooping(audioId: Int): Boolean {
        return try {
            // Gives false when there are no preferences or the lookup throws, so such effects play
            // once unless the global flag is on.
            userPreferences?.isAudioLooping(audioId) ?: false
        } catch (e: Exception) {
            Log.e("AudioPlayer", "❌ 检查音效循环状态失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 设置指定音效的循环播放状态（单音效模式）
     * @param audioId 音效ID
     * @param isLooping 是否循环播放
     */
    suspend fun setAudioLooping(audioId: Int, isLooping: Boolean) {
        try {
            // Stored first; the live player is changed only when this id is the current one, and
            // an exception skips that step.
            userPreferences?.setAudioLooping(audioId, isLooping)
            
            // 如果正在播放这个音效，立即更新MediaPlayer的循环状态
            if (_currentPlayingId.value == audioId && mediaPlayer != null) {
                mediaPlayer?.isLooping = isLooping
                Log.d("AudioPlayer", "🔄 实时更新播放中的音效 $audioId 循环状态: $isLooping")
            }
        } catch (e: Exception) {
            Log.e("AudioPlayer", "❌ 设置音效循环状态失败: ${e.message}", e)
        }
    }
    
    /**
     * 恢复播放指定音频（如果是同一个就恢复，否则重新播放）
     * @param audioId 音频ID
     * @param audioUrl 音频URL或路径
     */
    fun resumeAudio(audioId: Int, audioUrl: String) {
        Log.d("AudioPlayer", "🔄 恢复播放音效: ID=$audioId")
        
        // Matches on the id alone, so for the current id resume() is called even if its player has
        // already been released, and it then only logs.
        if (_currentPlayingId.value == audioId) {
            // 同一个音效，直接恢复播放
            Log.d("AudioPlayer", "✅ 同一个音效，直接调用resume()")
            resume()
        } else {
            // 不同音效，重新加载（从头播放，不保存之前的位置）
            Log.d("AudioPlayer", "⚠️ 不同的音效，需要重新加载 (当前=${_currentPlayingId.value}, 目标=$audioId)")
            // Goes through play, so it starts from 0; the same-id stop toggle cannot apply because
            // the id differs.
            play(audioId, audioUrl)
        }
    }
    
    /**
     * 释放播放器资源
     */
    fun release() {
        // The shared scope stays alive: AudioPlayer is one object for every screen, and a screen
        // that releases it on leaving must not stop the others from playing later.
        scope.launch {
            // stopAndWait takes the same lock as play and resume, so a release cannot run while a
            // player is being created, and it tells the coordinator that the effect stopped.
            try {
                // Same teardown as stop: the player is released, all flows are reset and the
                // coordinator is told that the effect stopped.
                stopAndWait()
            } catch (e: Exception) {
                Log.e("AudioPlayer", "释放资源时出错: ${e.message}")
            }
        }
        // Logged at once, before the launched teardown has run.
        Log.d("AudioPlayer", "🔚 AudioPlayer 已释放")
    }

    /**
     * 停止所有播放（实现接口方法）
     */
    override fun stopPlayback() {
        // Delegates to stop, so the teardown is asynchronous here as well.
        stop()
    }
}
