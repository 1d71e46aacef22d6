/*
 * Plays a music track and an effect track, each in its own MediaPlayer, and publishes their state
 * as StateFlows. Two collectors started at construction copy audio settings and playback state
 * from UserPreferences into local flows. Each play call reads those copies and, depending on the
 * mutex setting, either pauses the other track or lowers the music volume. It then builds a new
 * player that starts once prepared. Completion and error callbacks go to onMusicCompleted or
 * onEffectCompleted, which resume the other track or restore its volume and write the state back.
 * Every public call launches on the scope, so it returns before its work runs, and after release()
 * cancels the scope later calls do nothing.
 */
package com.example.jumai.player

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioSettings
import com.example.jumai.data.model.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EnhancedAudioPlayer(
    private val context: Context,
    private val userPreferences: UserPreferences
) {
    /**
     * The Main dispatcher keeps MediaPlayer calls on the main thread. SupervisorJob keeps one
     * failing child coroutine, such as a collector, from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Held by playMusic, playEffect, stopAll, pauseAll and release. The completion handlers,
     * volume setters and setLooping run without it, so they can interleave with those calls at
     * suspension points.
     */
    private val mediaPlayerMutex = Mutex()

    // 播放器实例
    private var musicPlayer: MediaPlayer? = null
    /**
     * Each player reference is replaced only after the previous player has been released by the
     * matching stop*Internal method.
     */
    private var effectPlayer: MediaPlayer? = null

    // 状态流
    private val _playbackState = MutableStateFlow(PlaybackState())
    /**
     * The local value is written only by the collector in init, so it holds the last emission
     * already collected from UserPreferences.
     */
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    private val _audioSettings = MutableStateFlow(AudioSettings())
    val audioSettings: StateFlow<AudioSettings> = _audioSettings.asStateFlow()

    /**
     * Copied from the persisted playback state, not read from MediaPlayer.isPlaying. This is why
     * pauseAll, which writes no state, leaves it true.
     */
    private val _isMusicPlaying = MutableStateFlow(false)
    val isMusicPlaying: StateFlow<Boolean> = _isMusicPlaying.asStateFlow()

    private val _isEffectPlaying = MutableStateFlow(false)
    val isEffectPlaying: StateFlow<Boolean> = _isEffectPlaying.asStateFlow()

    /**
     * Starts at 1.0, is set to the applied volume once a player is prepared, and drops to 0
     * whenever the player is stopped.
     */
    private val _currentMusicVolume = MutableStateFlow(1.0f)
    val currentMusicVolume: StateFlow<Float> = _currentMusicVolume.asStateFlow()

    private val _currentEffectVolume = MutableStateFlow(1.0f)
    val currentEffectVolume: StateFlow<Float> = _currentEffectVolume.asStateFlow()

    /**
     * Copied into each new player at creation; setLooping also pushes it to the players that
     * already exist.
     */
    private val _isLooping = MutableStateFlow(false)
    val isLooping: StateFlow<Boolean> = _isLooping.asStateFlow()

    init {
        // 监听用户偏好变化
        scope.launch {
            // Each emission replaces the settings snapshot that later play calls and completion
            // handlers read.
            userPreferences.audioSettings.collect { settings ->
                _audioSettings.value = settings
                Log.d("EnhancedAudioPlayer", "音频设置更新: 互斥=${settings.mutexPlaybackEnabled}")
            }
        }

        // The settings collection never ends, so the playback state is collected in its own coroutine.
        scope.launch {
            // Both playing flags are taken from the same emission, so they always match the stored
            // state.
            userPreferences.playbackState.collect { state ->
                _playbackState.value = state
                _isMusicPlaying.value = state.isMusicPlaying
                _isEffectPlaying.value = state.isEffectPlaying
            }
        }
    }

    /**
     * 播放音乐
     */
    fun playMusic(audioId: Int, audioUrl: String, audioName: String = "Music_$audioId") {
        // The work is queued on the scope and the lock makes it wait for any earlier play, stop,
        // pause or release call to finish.
        scope.launch {
            mediaPlayerMutex.withLock {
                try {
                    // Every decision below uses these snapshots, even if the collectors deliver
                    // newer values while this block runs.
                    val settings = _audioSettings.value
                    val currentState = _playbackState.value

                    // 保存当前音量
                    userPreferences.updateOriginalVolumes(
                        musicVolume = settings.savedMusicVolume,
                        effectVolume = settings.savedEffectVolume
                    )

                    // 如果互斥开启且音效正在播放，暂停音效
                    if (settings.mutexPlaybackEnabled && currentState.isEffectPlaying) {
                        // Paused, not stopped, so onMusicCompleted can resume the same effect
                        // player later.
                        pauseEffectInternal()
                    }

                    // 停止当前音乐
                    stopMusicInternal()

                    // 确定音乐音量
                    val volumeWhenMixed = if (!settings.mutexPlaybackEnabled && currentState.isEffectPlaying) {
                        // 不互斥且音效正在播放，使用混合音量
                        settings.musicVolumeWhenMixed
                    } else {
                        // 否则使用保存的音量
                        settings.savedMusicVolume
                    }

                    // 创建新的音乐播放器
                    val newMusicPlayer = MediaPlayer().apply {
                        setDataSourceOrRelease(audioUrl)
                        setVolume(volumeWhenMixed, volumeWhenMixed)
                        // A later setLooping call changes this player through the musicPlayer
                        // field.
                        isLooping = _isLooping.value

                        setOnCompletionListener {
                            scope.launch {
                                onMusicCompleted()
                            }
                        }

                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener. The error path then reuses the same
                        // cleanup through onMusicCompleted.
                        setOnErrorListener { _, what, extra ->
                            Log.e("EnhancedAudioPlayer", "音乐播放错误: what=$what, extra=$extra")
                            scope.launch {
                                onMusicCompleted()
                            }
                            true
                        }

                        // The playing flag and volume are stored only after start, so the music
                        // does not count as playing while it is still preparing.
                        setOnPreparedListener {
                            start()
                            scope.launch {
                                _currentMusicVolume.value = volumeWhenMixed
                                userPreferences.updateMusicPlaying(true, audioId)
                                Log.d("EnhancedAudioPlayer", "音乐开始播放: ID=$audioId, 音量=$volumeWhenMixed")
                            }
                        }

                        // prepareAsync returns at once, so the lock is released before preparation
                        // ends and the prepared callback runs outside the mutex.
                        prepareAsync()
                    }

                    // If building the player throws, this line is skipped and musicPlayer stays
                    // null, because stopMusicInternal has already cleared it.
                    musicPlayer = newMusicPlayer
                } catch (e: Exception) {
                    // Failures are only logged; the caller gets no signal and no playing state is
                    // written.
                    Log.e("EnhancedAudioPlayer", "播放音乐失败", e)
                }
            }
        }
    }

    /**
     * 播放音效
     */
    fun playEffect(audioId: Int, audioUrl: String, audioName: String = "Effect_$audioId") {
        scope.launch {
            mediaPlayerMutex.withLock {
                try {
                    val settings = _audioSettings.value
                    val currentState = _playbackState.value

                    // 保存当前音量
                    userPreferences.updateOriginalVolumes(
                        musicVolume = settings.savedMusicVolume,
                        effectVolume = settings.savedEffectVolume
                    )

                    // 互斥逻辑
                    if (settings.mutexPlaybackEnabled) {
                        // 互斥开启：如果音乐正在播放，暂停音乐
                        if (currentState.isMusicPlaying) {
                            // Paused, not stopped, so onEffectCompleted can resume this player
                            // when the effect ends.
                            pauseMusicInternal()
                        }
                    } else {
                        // 不互斥：如果音乐正在播放，调整音乐音量
                        if (currentState.isMusicPlaying && musicPlayer != null) {
                            // Ducks the running music, for example from 0.8 down to
                            // musicVolumeWhenMixed of 0.3. onEffectCompleted later puts back
                            // originalMusicVolume.
                            musicPlayer?.setVolume(
                                settings.musicVolumeWhenMixed,
                                settings.musicVolumeWhenMixed
                            )
                            _currentMusicVolume.value = settings.musicVolumeWhenMixed
                        }
                    }

                    // 停止当前音效
                    stopEffectInternal()

                    // 确定音效音量
                    val volumeWhenPlaying = settings.savedEffectVolume

                    // 创建新的音效播放器
                    val newEffectPlayer = MediaPlayer().apply {
                        // Unlike music, the effect always starts at savedEffectVolume, whatever
                        // the mutex setting is.
                        setDataSourceOrRelease(audioUrl)
                        setVolume(volumeWhenPlaying, volumeWhenPlaying)
                        isLooping = _isLooping.value

                        setOnCompletionListener {
                            scope.launch {
                                onEffectCompleted()
                            }
                        }

                        // Returning true suppresses the completion callback, so onEffectCompleted
                        // runs only once for a failed effect.
                        setOnErrorListener { _, what, extra ->
                            Log.e("EnhancedAudioPlayer", "音效播放错误: what=$what, extra=$extra")
                            scope.launch {
                                onEffectCompleted()
                            }
                            true
                        }

                        // The flag is stored only after start, so the effect does not count as
                        // playing while it is still preparing.
                        setOnPreparedListener {
                            start()
                            scope.launch {
                                _currentEffectVolume.value = volumeWhenPlaying
                                userPreferences.updateEffectPlaying(true, audioId)
                                Log.d("EnhancedAudioPlayer", "音效开始播放: ID=$audioId, 音量=$volumeWhenPlaying")
                            }
                        }

                        prepareAsync()
                    }

                    // Stays null if building the player throws, because stopEffectInternal has
                    // already cleared the old one.
                    effectPlayer = newEffectPlayer
                } catch (e: Exception) {
                    Log.e("EnhancedAudioPlayer", "播放音效失败", e)
                }
            }
        }
    }

    /**
     * 音乐播放完成回调
     */
    private suspend fun onMusicCompleted() {
        // Runs from player callbacks without taking mediaPlayerMutex. The snapshots are read
        // before updateMusicPlaying(false), so they still show the state from before this track
        // ended.
        val settings = _audioSettings.value
        val currentState = _playbackState.value

        // 停止音乐播放器
        stopMusicInternal()

        // 更新状态
        userPreferences.updateMusicPlaying(false)

        // 互斥逻辑：如果互斥开启且音效正在播放，恢复音效播放
        if (settings.mutexPlaybackEnabled && currentState.isEffectPlaying && effectPlayer != null) {
            // 恢复音效播放
            resumeEffectInternal()
        }

        // 不互斥逻辑：如果不互斥且音效正在播放，恢复音效音量
        if (!settings.mutexPlaybackEnabled && currentState.isEffectPlaying && effectPlayer != null) {
            // 恢复音效音量
            effectPlayer?.setVolume(
                currentState.originalEffectVolume,
                currentState.originalEffectVolume
            )
            // The restored volume is also saved, so the next playEffect starts at it.
            _currentEffectVolume.value = currentState.originalEffectVolume
            userPreferences.updateSavedEffectVolume(currentState.originalEffectVolume)
        }

        // 如果所有音频都停止了，重置播放状态
        if (!_isMusicPlaying.value && !_isEffectPlaying.value) {
            // These flags come from the collector's copy, so they reflect only state emissions
            // already collected, not necessarily the write just made above.
            userPreferences.resetPlaybackState()
        }

        Log.d("EnhancedAudioPlayer", "音乐播放完成")
    }

    /**
     * 音效播放完成回调
     */
    private suspend fun onEffectCompleted() {
        // Runs without the mutex, and both snapshots are taken before the effect's playing flag is
        // cleared.
        val settings = _audioSettings.value
        val currentState = _playbackState.value

        // 停止音效播放器
        stopEffectInternal()

        // 更新状态
        userPreferences.updateEffectPlaying(false)

        // 不互斥逻辑：如果不互斥且音乐正在播放，恢复音乐音量
        if (!settings.mutexPlaybackEnabled && currentState.isMusicPlaying && musicPlayer != null) {
            // 恢复音乐音量
            musicPlayer?.setVolume(
                currentState.originalMusicVolume,
                currentState.originalMusicVolume
            )
            // Example: music was ducked to 0.3 with originalMusicVolume 0.8; it returns to 0.8,
            // and 0.8 becomes the saved music volume.
            _currentMusicVolume.value = currentState.originalMusicVolume
            userPreferences.updateSavedMusicVolume(currentState.originalMusicVolume)
        }

        // 互斥逻辑：如果互斥开启且音乐之前播放过，恢复音乐播放
        if (settings.mutexPlaybackEnabled && currentState.isMusicPlaying && musicPlayer != null) {
            // 恢复音乐播放
            resumeMusicInternal()
        }

        // 如果所有音频都停止了，重置播放状态
        if (!_isMusicPlaying.value && !_isEffectPlaying.value) {
            // Reset only when the collected flags show neither track playing.
            userPreferences.resetPlaybackState()
        }

        Log.d("EnhancedAudioPlayer", "音效播放完成")
    }

    /**
     * 停止音乐播放器
     */
    private fun stopMusicInternal() {
        // stop() is called only while playing, but release() is always called. A failure in either
        // is logged, and the field is still cleared below.
        musicPlayer?.let { player ->
            try {
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            } catch (e: Exception) {
                Log.e("EnhancedAudioPlayer", "停止音乐播放器失败", e)
            }
        }
        musicPlayer = null
        // Reports 0 while no music player exists, not the last applied volume.
        _currentMusicVolume.value = 0f
    }

    /**
     * 停止音效播放器
     */
    private fun stopEffectInternal() {
        effectPlayer?.let { player ->
            try {
                if (player.isPlaying) {
                    player.stop()
                }
                player.release()
            } catch (e: Exception) {
                Log.e("EnhancedAudioPlayer", "停止音效播放器失败", e)
            }
        }
        effectPlayer = null
        // Reports 0 while no effect player exists.
        _currentEffectVolume.value = 0f
    }

    /**
     * 暂停音乐播放器
     */
    private fun pauseMusicInternal() {
        musicPlayer?.let { player ->
            try {
                // The isPlaying check makes this do nothing for a player that is already paused or
                // not yet started.
                if (player.isPlaying) {
                    player.pause()
                }
            } catch (e: Exception) {
                Log.e("EnhancedAudioPlayer", "暂停音乐播放器失败", e)
            }
        }
    }

    /**
     * 暂停音效播放器
     */
    private fun pauseEffectInternal() {
        effectPlayer?.let { player ->
            try {
                if (player.isPlaying) {
                    player.pause()
                }
            } catch (e: Exception) {
                Log.e("EnhancedAudioPlayer", "暂停音效播放器失败", e)
            }
        }
    }

    /**
     * 恢复音乐播放
     */
    private fun resumeMusicInternal() {
        musicPlayer?.let { player ->
            try {
                // start() on a paused player resumes from its current position. This is how the
                // mutex logic brings back a track it paused.
                if (!player.isPlaying) {
                    player.start()
                }
            } catch (e: Exception) {
                Log.e("EnhancedAudioPlayer", "恢复音乐播放器失败", e)
            }
        }
    }

    /**
     * 恢复音效播放
     */
    private fun resumeEffectInternal() {
        effectPlayer?.let { player ->
            try {
                if (!player.isPlaying) {
                    player.start()
                }
            } catch (e: Exception) {
                Log.e("EnhancedAudioPlayer", "恢复音效播放器失败", e)
            }
        }
    }

    /**
     * 设置音乐音量
     */
    fun setMusicVolume(volume: Float) {
        scope.launch {
            // Example: 1.4 becomes 1.0 and -0.2 becomes 0.
            val normalizedVolume = volume.coerceIn(0f, 1f)
            _currentMusicVolume.value = normalizedVolume

            // Applied to the live player at once, without the mutex. If no player exists, the
            // value is only stored.
            musicPlayer?.setVolume(normalizedVolume, normalizedVolume)

            // 更新保存的音量
            userPreferences.updateSavedMusicVolume(normalizedVolume)

            // 如果音乐和音效都在播放，更新原始音量状态
            val currentState = _playbackState.value
            // While both tracks play, the music is ducked. Updating originalMusicVolume here makes
            // onEffectCompleted restore the newly chosen level rather than the old one.
            if (currentState.isMusicPlaying && currentState.isEffectPlaying) {
                userPreferences.updateOriginalVolumes(
                    musicVolume = normalizedVolume,
                    effectVolume = currentState.originalEffectVolume
                )
            }

            Log.d("EnhancedAudioPlayer", "设置音乐音量: $normalizedVolume")
        }
    }

    /**
     * 设置音效音量
     */
    fun setEffectVolume(volume: Float) {
        scope.launch {
            val normalizedVolume = volume.coerceIn(0f, 1f)
            _currentEffectVolume.value = normalizedVolume

            // Applied to the live effect player, if there is one, and then persisted.
            effectPlayer?.setVolume(normalizedVolume, normalizedVolume)

            // 更新保存的音量
            userPreferences.updateSavedEffectVolume(normalizedVolume)

            // 如果音乐和音效都在播放，更新原始音量状态
            val currentState = _playbackState.value
            // Keeps originalEffectVolume matching the new level, so onMusicCompleted restores it
            // while both tracks play.
            if (currentState.isMusicPlaying && currentState.isEffectPlaying) {
                userPreferences.updateOriginalVolumes(
                    musicVolume = currentState.originalMusicVolume,
                    effectVolume = normalizedVolume
                )
            }

            Log.d("EnhancedAudioPlayer", "设置音效音量: $normalizedVolume")
        }
    }

    /**
     * 设置循环播放
     */
    fun setLooping(looping: Boolean) {
        scope.launch {
            _isLooping.value = looping
            // The flag is also stored in _isLooping, so players created later get it too.
            musicPlayer?.isLooping = looping
            effectPlayer?.isLooping = looping
            Log.d("EnhancedAudioPlayer", "设置循环播放: $looping")
        }
    }

    /**
     * 停止所有播放
     */
    fun stopAll() {
        scope.launch {
            mediaPlayerMutex.withLock {
                stopMusicInternal()
                stopEffectInternal()
                // Persisted state is reset here, unlike pauseAll, which keeps the playing flags
                // set.
                userPreferences.resetPlaybackState()
                Log.d("EnhancedAudioPlayer", "停止所有播放")
            }
        }
    }

    /**
     * 暂停所有播放
     */
    fun pauseAll() {
        scope.launch {
            mediaPlayerMutex.withLock {
                // Only the players are paused; no state is written, so isMusicPlaying and
                // isEffectPlaying still read true.
                pauseMusicInternal()
                pauseEffectInternal()
                Log.d("EnhancedAudioPlayer", "暂停所有播放")
            }
        }
    }

    /**
     * 释放资源
     */
    fun release() {
        scope.launch {
            mediaPlayerMutex.withLock {
                try {
                    stopMusicInternal()
                    stopEffectInternal()
                } catch (e: Exception) {
                    Log.e("EnhancedAudioPlayer", "释放资源时出错", e)
                }
            }
            // The scope is cancelled after the lock is released, which also stops both collectors.
            // Log.d below does not suspend, so it still runs.
            scope.cancel()
            Log.d("EnhancedAudioPlayer", "EnhancedAudioPlayer 已释放")
        }
    }
}
