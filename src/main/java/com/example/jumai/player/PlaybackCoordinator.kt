/*
 * Coordinates background music, sound effects and video so the two audio players either interrupt
 * each other or play together at reduced volumes. Callers report each start or stop through the
 * notify methods. Each notify method first writes the new state to an in-memory flow and then
 * persists it, and then stops the other player or changes volumes based on the state as it was on
 * entry. A separate pair of video methods pauses both players and later resumes them, keeping a
 * snapshot only between these two calls. The settings and playback state live in shared flows that
 * every method reads and overwrites.
 */
package com.example.jumai.player

import android.util.Log
import com.example.jumai.data.local.UserPreferences
import com.example.jumai.data.model.AudioSettings
import com.example.jumai.data.model.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 音频播放协调器 - 管理互斥播放和混音播放逻辑
 *
 * 功能：
 * 1. 监听音频播放状态，自动执行互斥播放逻辑
 * 2. 管理混音模式下的音量调整
 * 3. 持久化互斥开关和混音音量设置
 * 4. 提供互斥开关的动态切换接口
 * 5. 视频播放时自动暂停/恢复音频（静音不影响视频声音）
 */
object PlaybackCoordinator {

    private const val TAG = "PlaybackCoordinator"
    /**
     * Runs on the main dispatcher, and the SupervisorJob keeps a failure in one launched collector
     * from cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 设置文件引用（由外部注入）
    private var userPreferences: UserPreferences? = null
    // 实时设置状态
    private val _audioSettings = MutableStateFlow(AudioSettings())
    /**
     * Read-only view of the settings: it is filled by the preferences collector and also written
     * directly by toggleMutexMode, setMutexMode and updateMixedVolumes.
     */
    val audioSettings: StateFlow<AudioSettings> = _audioSettings.asStateFlow()

    // 实时播放状态
    private val _playbackState = MutableStateFlow(PlaybackState())
    /**
     * Holds the only live copy of the playback state after the first stored value is read; every
     * notify method replaces it wholesale with a copy.
     */
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    // 视频播放状态标记
    private val _isVideoPlaying = MutableStateFlow(false)
    /**
     * Set true by notifyVideoStarting and false by notifyVideoStopped; nothing else in this object
     * reads it.
     */
    val isVideoPlaying: StateFlow<Boolean> = _isVideoPlaying.asStateFlow()

    // 播放器接口引用（用于音量调整和停止播放）
    private var musicPlayerRef: MusicPlayerInterface? = null
    /**
     * Both player references stay null until registered, so every stop, volume or getCurrentVolume
     * call through them is skipped until then.
     */
    private var effectPlayerRef: EffectPlayerInterface? = null

    /**
     * 视频播放前的音频状态保存
     */
    private var savedStateBeforeVideo: SavedPlaybackState? = null

    /**
     * Snapshot taken when video starts. The positions are in milliseconds and are 0 when the
     * player was not playing, which tells notifyVideoStopped to skip the seek.
     */
    data class SavedPlaybackState(
        val wasMusicPlaying: Boolean,
        val wasEffectPlaying: Boolean,
        val musicAudioId: Int?,
        val effectAudioId: Int?,
        val musicAudioUrl: String?,
        val effectAudioUrl: String?,
        val musicPosition: Long = 0,
        val effectPosition: Long = 0
    )

    /**
     * 初始化协调器
     */
    fun initialize(preferences: UserPreferences) {
        /**
         * Until this runs, userPreferences is null, so state and setting changes are kept in
         * memory only and are not persisted.
         */
        userPreferences = preferences

        // 订阅音频设置（获取初始值和实时更新）
        scope.launch {
            // The collector never completes, so it keeps copying every stored settings value into
            // _audioSettings for as long as the scope lives; each call to initialize launches
            // another one.
            preferences.audioSettings.collect { settings ->
                _audioSettings.value = settings
                Log.d(TAG, "音频设置已更新: 互斥=${settings.mutexPlaybackEnabled}")
            }
        }

        // 读取播放状态的初始值；此后的变化都由协调器自己写入并保存，
        // 不再由存储的回放覆盖（较早写入的回放会晚到，覆盖较新的状态）
        scope.launch {
            val state = preferences.playbackState.first()
            _playbackState.value = state
            Log.d(TAG, "播放状态已更新: 音乐=${state.isMusicPlaying}, 音效=${state.isEffectPlaying}")
        }

        Log.d(TAG, "播放协调器初始化完成")
    }

    /**
     * 注册音乐播放器引用
     */
    fun setMusicPlayer(player: MusicPlayerInterface) {
        musicPlayerRef = player
        Log.d(TAG, "音乐播放器已注册")
    }

    /**
     * 注册音效播放器引用
     */
    fun setEffectPlayer(player: EffectPlayerInterface) {
        effectPlayerRef = player
        Log.d(TAG, "音效播放器已注册")
    }

    /**
     * 通知音乐开始播放 - 执行播放前的准备逻辑
     * 在音乐实际播放前调用
     *
     * @return 始终返回 true，允许播放
     */
    suspend fun notifyMusicStarting(audioId: Int): Boolean {
        // Both values are snapshots taken on entry; the branches below decide on this old state,
        // not on newState.
        val settings = _audioSettings.value
        val state = _playbackState.value

        Log.d(TAG, "音乐尝试播放: ID=$audioId, 互斥模式=${settings.mutexPlaybackEnabled}, 音效播放中=${state.isEffectPlaying}")

        // 更新播放状态
        val newState = state.copy(
            isMusicPlaying = true,
            musicAudioId = audioId
        )
        // The flow is updated before the suspend write to preferences, so observers see the change
        // even while persistence is still running.
        _playbackState.value = newState
        userPreferences?.updatePlaybackState(newState)

        // 互斥模式：如果音效在播放，停止音效
        if (settings.mutexPlaybackEnabled) {
            // In mutex mode, volumes are never adjusted; the effect is only stopped when one was
            // marked as playing.
            if (state.isEffectPlaying) {
                Log.d(TAG, "互斥模式:停止音效播放")
                effectPlayerRef?.stopPlayback()
                // 等待0.1秒确保音效已停止
                delay(100)
            }
            return true
        }

        // 混音模式：调整音量
        if (state.isEffectPlaying) {
            // Example: the effect is playing at 0.8, mixed volumes are 0.3 for music and 0.5 for
            // effect, and music was not playing. The originals (music's current volume, effect
            // 0.8) are saved, then music is set to 0.3 and the effect to 0.5.
            Log.d(TAG, "混音模式:调整音量 - 音乐=${settings.musicVolumeWhenMixed}, 音效=${settings.effectVolumeWhenMixed}")

            // 混音刚开始时保存两个播放器的音量（换一首时已保存）
            if (!state.isMusicPlaying) saveVolumesBeforeMix(newState)

            // 调整音量
            musicPlayerRef?.setVolume(settings.musicVolumeWhenMixed)
            effectPlayerRef?.setVolume(settings.effectVolumeWhenMixed)
        }

        // Every path returns true, so callers cannot be refused playback by this method.
        return true
    }

    /**
     * 通知音效开始播放 - 执行播放前的准备逻辑
     * 在音效实际播放前调用
     *
     * @return 始终返回 true，允许播放
     */
    suspend fun notifyEffectStarting(audioId: Int): Boolean {
        // Mirror of notifyMusicStarting with the roles swapped; the same snapshot rule applies.
        val settings = _audioSettings.value
        val state = _playbackState.value

        Log.d(TAG, "音效尝试播放: ID=$audioId, 互斥模式=${settings.mutexPlaybackEnabled}, 音乐播放中=${state.isMusicPlaying}")

        // 更新播放状态
        val newState = state.copy(
            isEffectPlaying = true,
            effectAudioId = audioId
        )
        _playbackState.value = newState
        userPreferences?.updatePlaybackState(newState)

        // 互斥模式：如果音乐在播放，停止音乐
        if (settings.mutexPlaybackEnabled) {
            // Only music is stopped here; its own notifyMusicStopped call, if any, will clear
            // isMusicPlaying.
            if (state.isMusicPlaying) {
                Log.d(TAG, "互斥模式:停止音乐播放")
                musicPlayerRef?.stopPlayback()
                // 等待0.1秒确保音乐已停止
                delay(100)
            }
            return true
        }

        // 混音模式：调整音量
        if (state.isMusicPlaying) {
            // A new effect replacing a playing one keeps the originals saved when mixing began,
            // because state.isEffectPlaying is already true.
            Log.d(TAG, "混音模式:调整音量 - 音乐=${settings.musicVolumeWhenMixed}, 音效=${settings.effectVolumeWhenMixed}")

            // 混音刚开始时保存两个播放器的音量（换一个音效时已保存）
            if (!state.isEffectPlaying) saveVolumesBeforeMix(newState)

            // 调整音量
            musicPlayerRef?.setVolume(settings.musicVolumeWhenMixed)
            effectPlayerRef?.setVolume(settings.effectVolumeWhenMixed)
        }

        return true
    }

    /** 保存两个播放器当前的音量，混音结束时由 [restoreVolumesAfterMix] 放回 */
    private suspend fun saveVolumesBeforeMix(newState: PlaybackState) {
        // An unregistered player falls back to 1.0f, so a later restore sets full volume.
        val updatedState = newState.copy(
            originalMusicVolume = musicPlayerRef?.getCurrentVolume() ?: 1.0f,
            originalEffectVolume = effectPlayerRef?.getCurrentVolume() ?: 1.0f
        )
        _playbackState.value = updatedState
        userPreferences?.updatePlaybackState(updatedState)
    }

    /** 放回混音开始时保存的两个音量（[state] 里的），并重置音量记录 */
    private suspend fun restoreVolumesAfterMix(state: PlaybackState, newState: PlaybackState) {
        // The originals come from the pre-stop state, which still holds what saveVolumesBeforeMix
        // stored; newState has the same values, but resetting them to 1.0f here clears the record
        // for the next mix.
        musicPlayerRef?.setVolume(state.originalMusicVolume)
        effectPlayerRef?.setVolume(state.originalEffectVolume)
        _playbackState.value = newState.copy(originalMusicVolume = 1.0f, originalEffectVolume = 1.0f)
        userPreferences?.updatePlaybackState(_playbackState.value)
    }

    /**
     * 通知音乐停止播放
     */
    suspend fun notifyMusicStopped() {
        val settings = _audioSettings.value
        val state = _playbackState.value

        Log.d(TAG, "音乐停止播放")

        // 更新播放状态
        val newState = state.copy(
            isMusicPlaying = false,
            musicAudioId = null
        )
        // isMusicPlaying is cleared before the check below, but the check uses the old state, so
        // restore only happens when both were playing in mixed mode.
        _playbackState.value = newState
        userPreferences?.updatePlaybackState(newState)

        // 混音模式：恢复两个播放器的音量
        if (!settings.mutexPlaybackEnabled && state.isEffectPlaying) {
            // Example: the mix began with the effect at 0.8 and it now plays at 0.5; both players
            // are set back to their saved originals, so the effect returns to 0.8.
            Log.d(TAG, "恢复音效音量: ${state.originalEffectVolume}")
            restoreVolumesAfterMix(state, newState)
        }
    }

    /**
     * 通知音效停止播放
     */
    suspend fun notifyEffectStopped() {
        val settings = _audioSettings.value
        val state = _playbackState.value

        Log.d(TAG, "音效停止播放")

        // 更新播放状态
        val newState = state.copy(
            isEffectPlaying = false,
            effectAudioId = null
        )
        _playbackState.value = newState
        userPreferences?.updatePlaybackState(newState)

        // 混音模式：恢复两个播放器的音量
        if (!settings.mutexPlaybackEnabled && state.isMusicPlaying) {
            Log.d(TAG, "恢复音乐音量: ${state.originalMusicVolume}")
            restoreVolumesAfterMix(state, newState)
        }
    }

    /**
     * 切换互斥模式
     */
    suspend fun toggleMutexMode() {
        // Only the setting flips; unlike setMutexMode, nothing already playing is stopped or
        // re-leveled.
        val currentSettings = _audioSettings.value
        val newSettings = currentSettings.copy(
            mutexPlaybackEnabled = !currentSettings.mutexPlaybackEnabled
        )

        _audioSettings.value = newSettings
        userPreferences?.updateAudioSettings(newSettings)

        Log.d(TAG, "切换互斥模式: ${newSettings.mutexPlaybackEnabled}")
    }

    /**
     * 设置互斥模式（外部调用）
     *
     * 当互斥模式从false变为true时，如果音乐和音效同时播放，停止音效。
     * 这样可以让音乐"无缝"变成互斥播放。
     *
     * @param enabled true开启互斥，false关闭互斥（混音模式）
     */
    suspend fun setMutexMode(enabled: Boolean) {
        val currentSettings = _audioSettings.value
        val currentState = _playbackState.value

        Log.d(TAG, "设置互斥模式: $enabled, 当前音乐播放=${currentState.isMusicPlaying}, 音效播放=${currentState.isEffectPlaying}")

        // The setting is stored first, so notify calls that run during the 100 ms wait below
        // already see the new mode.
        val newSettings = currentSettings.copy(mutexPlaybackEnabled = enabled)
        _audioSettings.value = newSettings
        userPreferences?.updateAudioSettings(newSettings)

        // 如果开启了互斥模式，且音乐和音效同时播放，停止音效，让音乐"无缝"变成互斥
        if (enabled && currentState.isMusicPlaying && currentState.isEffectPlaying) {
            Log.d(TAG, "开启互斥模式: 音乐和音效都在播放，停止音效")
            // Only the effect is stopped; music keeps playing at the volume it is restored to
            // below.
            effectPlayerRef?.stopPlayback()
            delay(100) // 等待音效停止

            // 如果音乐之前被调整了音量（混音模式），恢复原音量
            if (currentState.originalMusicVolume > 0f) {
                Log.d(TAG, "恢复音乐音量: ${currentState.originalMusicVolume}")
                // The state reset happens only inside this branch, so when the saved music volume
                // is not above 0, isEffectPlaying stays as it was here.
                musicPlayerRef?.setVolume(currentState.originalMusicVolume)
                // Built from the state as it is after the 100 ms wait, so playback updates that
                // landed meanwhile are kept.
                val resetState = _playbackState.value.copy(
                    isEffectPlaying = false,
                    originalMusicVolume = 1.0f,
                    originalEffectVolume = 1.0f,
                    effectAudioId = null
                )
                // Persisted the same way as the notify methods, after the flow is updated.
                _playbackState.value = resetState
                userPreferences?.updatePlaybackState(resetState)
            }
        }
    }

    /**
     * 更新混音音量设置
     */
    suspend fun updateMixedVolumes(musicVolume: Float, effectVolume: Float) {
        val currentSettings = _audioSettings.value
        val newSettings = currentSettings.copy(
            musicVolumeWhenMixed = musicVolume,
            effectVolumeWhenMixed = effectVolume
        )

        _audioSettings.value = newSettings
        userPreferences?.updateAudioSettings(newSettings)

        Log.d(TAG, "更新混音音量: 音乐=$musicVolume, 音效=$effectVolume")

        // 如果当前正在混音播放，立即应用新音量
        val state = _playbackState.value
        // The new values are applied right away only while both are marked playing; otherwise they
        // are used at the next mixed start.
        if (state.isMusicPlaying && state.isEffectPlaying) {
            musicPlayerRef?.setVolume(musicVolume)
            effectPlayerRef?.setVolume(effectVolume)
        }
    }

    /**
     * 通知视频开始播放 - 暂停所有音频（但不静音，视频有自己的声音）
     */
    suspend fun notifyVideoStarting() {
        Log.d(TAG, "========== 视频开始播放 ==========")
        // Raised before any pausing, so observers see the video state even if nothing is playing.
        _isVideoPlaying.value = true

        // 1. 保存当前所有播放状态
        val isMusicPlaying = MusicPlayer.isPlaying.value
        // Reads the MusicPlayer and AudioPlayer objects directly rather than the registered
        // interfaces, and reads neither _playbackState nor the mutex setting.
        val currentMusic = MusicPlayer.currentAudio.value
        val musicPosition = if (isMusicPlaying) MusicPlayer.currentPosition.value else 0L

        Log.d(TAG, "🎵 音乐状态: playing=$isMusicPlaying, audio=${currentMusic?.name}, position=${musicPosition}ms")

        val isEffectPlaying = AudioPlayer.isPlaying.value
        val currentEffectId = AudioPlayer.currentPlayingId.value
        val currentEffectUrl = AudioPlayer.currentAudioUrl.value
        val effectPosition = if (isEffectPlaying) AudioPlayer.currentPosition.value else 0L

        Log.d(TAG, "🔊 音效状态: playing=$isEffectPlaying, id=$currentEffectId, url=$currentEffectUrl, position=${effectPosition}ms")

        // 2. 如果都没有播放，直接返回，无需保存状态
        if (!isMusicPlaying && !isEffectPlaying) {
            Log.d(TAG, "✅ 无音频播放，无需保存状态")
            // Clearing here makes notifyVideoStopped return at once, so no earlier snapshot is
            // restored later.
            savedStateBeforeVideo = null
            return
        }

        // 3. 保存状态
        savedStateBeforeVideo = SavedPlaybackState(
            wasMusicPlaying = isMusicPlaying && currentMusic != null,
            wasEffectPlaying = isEffectPlaying && currentEffectId != null,
            musicAudioId = currentMusic?.id,
            effectAudioId = currentEffectId,
            musicAudioUrl = currentMusic?.audioUrl,
            effectAudioUrl = currentEffectUrl,
            musicPosition = musicPosition,
            effectPosition = effectPosition
        )

        Log.d(TAG, "💾 已保存状态: music=${savedStateBeforeVideo?.wasMusicPlaying}(${savedStateBeforeVideo?.musicAudioId}), effect=${savedStateBeforeVideo?.wasEffectPlaying}(${savedStateBeforeVideo?.effectAudioId})")

        // 4. 暂停播放（使用 pause() 以便之后恢复）

        // 暂停音乐
        if (isMusicPlaying && currentMusic != null) {
            Log.d(TAG, "⏸️ 暂停音乐: ${currentMusic.name}")
            // pause() is used instead of the stop used in mutex handling, so the players can be
            // resumed at the same track.
            MusicPlayer.pause()
            delay(150) // 稍作延迟，等待暂停生效
        }

        // 暂停音效
        if (isEffectPlaying && currentEffectId != null) {
            Log.d(TAG, "⏸️ 暂停音效: ID=$currentEffectId")
            AudioPlayer.pause()
            delay(150)
        }

        Log.d(TAG, "========== 视频暂停音频完成 ==========")
    }

    /**
     * 通知视频停止播放 - 恢复视频播放前的音频播放
     *
     * 场景处理：
     * 1. 场景1：视频播放前无音频播放 -> 无需恢复
     * 2. 场景2：仅音效在播放 -> 恢复音效
     * 3. 场景3：仅音乐在播放 -> 恢复音乐
     * 4. 场景4：音乐+音效都在播放 -> 分别恢复
     */
    suspend fun notifyVideoStopped() {
        Log.d(TAG, "========== 视频停止播放 ==========")
        // Cleared at the start, before the 200 ms wait and the resumes, not after them.
        _isVideoPlaying.value = false

        // Read once into a local, so the snapshot used here stays the same through the suspending
        // delays below.
        val saved = savedStateBeforeVideo

        // 场景1：视频播放前无音频播放
        if (saved == null) {
            Log.d(TAG, "✅ 场景1: 无保存状态，视频播放前没有音频在播放")
            return
        }

        Log.d(TAG, "📋 恢复状态: music=${saved.wasMusicPlaying}(${saved.musicAudioId}), effect=${saved.wasEffectPlaying}(${saved.effectAudioId})")

        // 等待视频完全停止音频输出
        delay(200)

        // 场景3 & 4：恢复音乐
        if (saved.wasMusicPlaying && saved.musicAudioId != null) {
            Log.d(TAG, "🎵 恢复音乐: ID=${saved.musicAudioId}, position=${saved.musicPosition}ms")
            try {
                // 检查当前音乐是否还是同一首歌
                val currentMusic = MusicPlayer.currentAudio.value
                // If another track was chosen during the video, this comparison fails and the
                // saved track is replayed by id instead.
                val isSameAudio = currentMusic?.id == saved.musicAudioId

                if (isSameAudio) {
                    // 同一首歌，直接resume并跳转位置
                    Log.d(TAG, "   ✓ 同一首歌，调用resume()")
                    // After resuming, the saved position is seeked to again. For example, music
                    // paused at 42000 ms seeks back to 42000 ms once the 100 ms wait is over.
                    MusicPlayer.resume()
                    delay(100)

                    // 恢复播放位置
                    if (saved.musicPosition > 0) {
                        MusicPlayer.seekTo(saved.musicPosition)
                        Log.d(TAG, "   ✓ 已跳转到${saved.musicPosition}ms")
                    }
                } else {
                    // 不同的歌，重新播放并跳转到保存的位置
                    Log.d(TAG, "   ✓ 不同的歌，重新播放")
                    // Starting a new track takes longer than a resume, so the seek waits 400 ms
                    // instead of 100 ms.
                    MusicPlayer.playAudioById(saved.musicAudioId)

                    // 等待播放准备
                    delay(400)

                    // 恢复播放位置
                    if (saved.musicPosition > 0) {
                        MusicPlayer.seekTo(saved.musicPosition)
                    }
                }
                Log.d(TAG, "🎵 音乐恢复成功")
            } catch (e: Exception) {
                Log.e(TAG, "❌ 音乐恢复失败: ${e.message}", e)
            }
        }

        // 场景2 & 4：恢复音效
        delay(100)
        // The effect is checked only after the music block, whose exceptions are caught on their
        // own, so a failed music restore does not stop the effect restore.
        if (saved.wasEffectPlaying && saved.effectAudioId != null) {
            Log.d(TAG, "🔊 恢复音效: ID=${saved.effectAudioId}, position=${saved.effectPosition}ms")
            try {
                // 对于音效，直接调用resume()
                Log.d(TAG, "   ✓ 调用resume()恢复音效播放")
                // The effect is always resumed rather than replayed, and its saved id and URL are
                // only logged, not compared.
                AudioPlayer.resume()
                delay(150)

                // 恢复播放位置
                if (saved.effectPosition > 0) {
                    AudioPlayer.seekTo(saved.effectPosition)
                    delay(100)
                    Log.d(TAG, "   ✓ 已跳转到${saved.effectPosition}ms")
                }
                Log.d(TAG, "🔊 音效恢复成功")
            } catch (e: Exception) {
                Log.e(TAG, "❌ 音效恢复失败: ${e.message}", e)
            }
        }

        // 清除保存的状态
        savedStateBeforeVideo = null
        // By this point savedStateBeforeVideo has been set to null on every path except the early
        // return, which already had it null.
        Log.d(TAG, "========== 视频恢复流程完成 ==========")
    }

    /**
     * 返回保存的播放状态（没有则为 null）
     */
    fun getSavedPlaybackState(): SavedPlaybackState? {
        // Non-null only between a notifyVideoStarting that found audio playing and the end of the
        // matching notifyVideoStopped.
        return savedStateBeforeVideo
    }
}
