package com.example.jumai.player

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.example.jumai.cache.CacheManager
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.download.CacheStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 独立的音频播放器，不依赖任何ViewModel
 * 任何界面都可以直接调用这个播放器
 */
object AudioPlayer : EffectPlayerInterface {
    
    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // 调试模式开关（生产环境应设为false）
    private const val DEBUG_MODE = true
    
    // 状态管理
    private val _currentPlayingId = MutableStateFlow<Int?>(null)
    val currentPlayingId: StateFlow<Int?> = _currentPlayingId.asStateFlow()
    
    private val _currentAudioUrl = MutableStateFlow<String?>(null)
    val currentAudioUrl: StateFlow<String?> = _currentAudioUrl.asStateFlow()
    
    private val _volume = MutableStateFlow(0.8f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    
    // 循环播放状态
    private val _isLooping = MutableStateFlow(false)
    val isLooping: StateFlow<Boolean> = _isLooping.asStateFlow()
    
    // 播放路径（用于缓存功能）
    private val _currentPlaybackPath = MutableStateFlow<String?>(null)
    val currentPlaybackPath: StateFlow<String?> = _currentPlaybackPath.asStateFlow()
    
    // 播放来源（是否从缓存播放）
    private val _isPlayingCached = MutableStateFlow(false)
    val isPlayingCached: StateFlow<Boolean> = _isPlayingCached.asStateFlow()
    
    private var mediaPlayer: MediaPlayer? = null
    private var appContext: Context? = null
    private var cacheManager: CacheManager? = null  // CacheManager用于智能缓存
    private var userPreferences: UserPreferences? = null  // 用户偏好设置存储

    private val mediaPlayerMutex = Mutex()
    private var initRetryCount = 0
    private val maxInitRetries = 3
    private var pendingSeekPosition: Long? = null
    
    fun initialize(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }
    
    /**
     * 设置 CacheManager（智能缓存处理）
     */
    fun setCacheManager(manager: CacheManager) {
        cacheManager = manager
        Log.d("AudioPlayer", "✅ CacheManager 已设置")
    }
    
    /**
     * 设置 UserPreferences（用户偏好设置存储）
     */
    fun setUserPreferences(preferences: UserPreferences) {
        userPreferences = preferences
        // 初始化完成后，从存储加载循环状态
        loadLoopingState()
        Log.d("AudioPlayer", "✅ UserPreferences 已设置，已加载循环状态")
    }
    
    /**
     * 从存储加载循环状态
     */
    private fun loadLoopingState() {
        scope.launch {
            // Without preferences, looping starts as false. The value is read on the main scope,
            // so a play() started before this finishes may use the old flag.
            val looping = userPreferences?.getLoopingState() ?: false
            _isLooping.value = looping
        }
    }
    
    /**
     * 播放音频文件
     * @param audioId 音频ID
     * @param audioUrl 音频URL或路径
     */
    fun play(audioId: Int, audioUrl: String) {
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
            Log.d("AudioPlayer", "同一个音效正在播放，停止播放")
            stop()
            return
        }
        
        // Stored rather than applied now, because the player does not exist yet; the prepared
        // callback seeks to it and clears it. A start of 0 or less stores null, so playback begins
        // from the top.
        pendingSeekPosition = startPosition.takeIf { it > 0 }

        scope.launch {
            // 先释放上一个 MediaPlayer，保留待跳转位置
            mediaPlayerMutex.withLock {
                stopMediaPlayerInternal()
            }
            startPlayInternal(audioId, audioUrl)
        }
    }
    
    /**
     * 停止当前播放的音效（挂起版本）
     * 确保在开始新音效前，原音效已经完全停止、资源已释放
     */
    private suspend fun stopAndWait() {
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
     * 启动新的播放流程
     */
    private fun startPlayInternal(audioId: Int, audioUrl: String) {
        // 保存音频URL
        _currentAudioUrl.value = audioUrl
        
        // 必须先检查CacheManager是否初始化
        if (cacheManager == null) {
            Log.e("AudioPlayer", "❌ CacheManager 未初始化，无法使用智能缓存功能")
            // 如果CacheManager未初始化，直接播放（降级策略，但不推荐）
            playDirectly(audioId, audioUrl)
            return
        }
        
        scope.launch {
            // Being cached only sets the reported flags; playback always uses the given audioUrl
            // as the path.
            val cached = cacheManager?.isCached(audioId) ?: false
            _isPlayingCached.value = cached
            _currentPlaybackPath.value = audioUrl
            playDirectly(audioId, audioUrl)
        }
    }
    
    /**
     * 直接播放指定路径的音频
     */
    private fun playDirectly(audioId: Int, audioPath: String) {
        if (DEBUG_MODE) {
            Log.d("AudioPlayer", "🎵 开始播放: ID=$audioId")
        }
        
        scope.launch {
            mediaPlayerMutex.withLock {
                try {
                    // 每次新的播放流程重新计算重试次数
                    initRetryCount = 0
                    // Loops if either the global flag or this audio's own stored flag is set; the
                    // per-audio flag alone cannot turn looping off while the global one is on.
                    val shouldLoop = _isLooping.value || isAudioLooping(audioId)
                    createMediaPlayerWithRetry(audioId, audioPath, shouldLoop)
                } catch (e: Exception) {
                    Log.e("AudioPlayer", "❌ 播放失败: ${e.message}", e)
                    resetPlayerState()
                }
            }
        }
    }
    
    /**
     * MediaPlayer初始化重试机制
     */
    private suspend fun createMediaPlayerWithRetry(audioId: Int, audioPath: String, shouldLoop: Boolean = false) {
        while (initRetryCount < maxInitRetries) {
            try {
                // 逐级增加等待时间：100ms, 200ms
                if (initRetryCount > 0) {
                    Log.w("AudioPlayer", "🔄 重试创建MediaPlayer ($initRetryCount/$maxInitRetries)")
                    // Waits grow with the retry count: 100 ms before the second attempt and 200 ms
                    // before the third. With maxInitRetries = 3 there are at most three attempts.
                    delay(100L * initRetryCount)
                }
                
                // 创建新的MediaPlayer实例
                val newPlayer = MediaPlayer().apply {
                    // 设置数据源
                    Log.d("AudioPlayer", "设置数据源: $audioPath")
                    setDataSource(audioPath)
                    
                    // 在prepare之前设置音量和循环模式
                    setVolume(_volume.value, _volume.value)
                    Log.d("AudioPlayer", "设置音量: ${_volume.value}")
                    setLooping(shouldLoop)
                    if (shouldLoop) {
                        Log.d("AudioPlayer", "🔄 启用循环播放 (音效 $audioId)")
                    }
                    
                    // 设置监听器
                    setOnCompletionListener {
                        // With looping enabled this branch only logs; the player is never stopped
                        // or released here, so a looping track keeps its resources until stop() or
                        // another play().
                        if (shouldLoop) {
                            Log.d("AudioPlayer", "🔄 循环播放，重新开始 (音效 $audioId)")
                            // 循环播放模式下，MediaPlayer会自动重新开始
                            // 不需要手动调用 start()，避免 IllegalStateException
                        } else {
                            Log.d("AudioPlayer", "✅ 播放完成")
                            // Completion is handled on a new coroutine because stopAndWait takes
                            // the mutex and suspends, which a plain listener callback cannot do.
                            scope.launch {
                                stopAndWait()
                            }
                        }
                    }
                    
                    setOnErrorListener { _, what, extra ->
                        Log.e("AudioPlayer", "❌ MediaPlayer错误 - what=$what, extra=$extra")
                        scope.launch {
                            stopAndWait()
                        }
                        // Returning true marks the error as handled, so the completion listener is
                        // not called for the same failure as well.
                        true
                    }
                    
                    setOnPreparedListener { mp ->
                        scope.launch {
                            mediaPlayerMutex.withLock {
                                // 已被停止或替换的实例不再启动
                                if (mp !== mediaPlayer) return@withLock
                                pendingSeekPosition?.let { position ->
                                    mp.seekTo(position.toInt())
                                    pendingSeekPosition = null
                                }
                                mp.start()
                                _currentPlayingId.value = audioId
                                _isPlaying.value = true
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
                initRetryCount++
                Log.w("AudioPlayer", "⚠️ MediaPlayer创建失败 ($initRetryCount/$maxInitRetries): ${e.message}")
                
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
     * 停止并释放MediaPlayer资源
     */
    private fun stopMediaPlayerInternal() {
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
            _currentPlayingId.value = null
            _currentAudioUrl.value = null
            _isPlaying.value = false
            _currentPosition.value = 0L
            _currentPlaybackPath.value = null
            _isPlayingCached.value = false
        pendingSeekPosition = null
        // Clearing the reference here does not release the player; callers release it first with
        // stopMediaPlayerInternal.
        mediaPlayer = null
    }
    
    /**
     * 停止当前播放的音效
     */
    fun stop() {
        scope.launch {
            stopAndWait()
        }
    }
    
    /**
     * 暂停当前播放的音效（实现基类接口方法）
     */
    override fun pause() {
        scope.launch {
            mediaPlayerMutex.withLock {
                mediaPlayer?.let { player ->
                    if (player.isPlaying) {
                        player.pause()
                        // The position is saved only when playback was actually running; pausing a
                        // stopped or paused player changes nothing.
                        _currentPosition.value = player.currentPosition.toLong()
                        _isPlaying.value = false
                    }
                }
            }
        }
    }
    
    /**
     * 恢复播放当前暂停的音效（实现基类接口方法）
     */
    override fun resume() {
        scope.launch {
            mediaPlayerMutex.withLock {
                mediaPlayer?.let { player ->
                    if (!player.isPlaying) {
                        player.start()
                        _isPlaying.value = true
                    }
                }
            }
        }
    }
    
    /**
     * 跳转到指定位置
     * @param positionMs 目标位置（毫秒）
     */
    fun seekTo(positionMs: Long) {
        scope.launch {
            mediaPlayerMutex.withLock {
                mediaPlayer?.let { player ->
                    player.seekTo(positionMs.toInt())
                    _currentPosition.value = positionMs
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
            // The stored volume is also applied to players created later, because creation reads
            // _volume before preparing.
            _volume.value = volume
            mediaPlayer?.setVolume(volume, volume)
        }
    }
    
    /**
     * 从设置中更新音量
     * @param volume 音量值
     */
    fun updateVolumeFromSettings(volume: Float) {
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
        return _currentPlayingId.value == audioId && _isPlaying.value
    }
    
    /**
     * 检查指定音效是否有缓存
     * @param audioId 音效ID
     * @return true表示有缓存，false表示无缓存
     */
    suspend fun isAudioCached(audioId: Int): Boolean {
        return cacheManager?.isCached(audioId) ?: false
    }
    
    /**
     * 获取指定音效的缓存信息
     * @param audioId 音效ID
     * @return 缓存文件大小（字节），无缓存返回0
     */
    suspend fun getAudioCacheSize(audioId: Int): Long {
        return cacheManager?.getCacheFileSize(audioId) ?: 0L
    }
    
    /**
     * 清除指定音效的缓存
     * @param audioId 音效ID
     */
    suspend fun clearAudioCache(audioId: Int) {
        cacheManager?.deleteCacheForAudio(audioId)
        Log.d("AudioPlayer", "🗑️ 已清除音频 $audioId 的缓存")
    }
    
    /**
     * 获取缓存统计信息
     * @return 缓存统计信息，如果CacheManager未初始化则返回null
     */
    suspend fun getCacheStats(): CacheStats? {
        return cacheManager?.getCacheStats()
    }
    
    /**
     * 设置循环播放模式
     * @param looping 是否循环播放
     */
    fun setLooping(looping: Boolean) {
        scope.launch {
            _isLooping.value = looping
            mediaPlayer?.isLooping = looping
            // The choice is persisted, so loadLoopingState restores it the next time preferences
            // are set.
            userPreferences?.setLoopingState(looping)
        }
    }
    
    /**
     * 切换循环播放模式（全局模式）
     */
    fun toggleLooping() {
        setLooping(!_isLooping.value)
    }
    
    /**
     * 切换指定音效的循环播放状态（单音效模式）
     * @param audioId 音效ID
     * @return 新的循环状态
     */
    suspend fun toggleAudioLooping(audioId: Int): Boolean {
        return try {
            val newState = userPreferences?.toggleAudioLooping(audioId) ?: false
            
            // 如果正在播放这个音效，立即更新MediaPlayer的循环状态
            if (_currentPlayingId.value == audioId && mediaPlayer != null) {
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
        
        // Matches on id alone, so the given URL is ignored when the id is already current.
        if (_currentPlayingId.value == audioId) {
            // 同一个音效，直接恢复播放
            Log.d("AudioPlayer", "✅ 同一个音效，直接调用resume()")
            resume()
        } else {
            // 不同音效，重新加载（从头播放，不保存之前的位置）
            Log.d("AudioPlayer", "⚠️ 不同的音效，需要重新加载 (当前=${_currentPlayingId.value}, 目标=$audioId)")
            play(audioId, audioUrl)
        }
    }
    
    /**
     * 释放播放器资源
     */
    fun release() {
        scope.launch {
            stopAndWait()
        }
        // Cancelling right after launch can cancel the stop coroutine before it runs, so the
        // player is not guaranteed to be released. After cancel, this object's scope starts no new
        // coroutines.
        scope.cancel()
        Log.d("AudioPlayer", "🔚 AudioPlayer 已释放")
    }

    /**
     * 停止所有播放（实现接口方法）
     */
    override fun stopPlayback() {
        stop()
    }
}
