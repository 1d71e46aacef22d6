/*
 * Declares the volume, pause and stop hooks that let playback be steered without the concrete
 * player types, the play-mode enum, and a MediaPlayer helper that releases the player when its
 * data source is rejected.
 */
package com.example.jumai.player

import android.media.MediaPlayer

/**
 * 音乐播放器接口（PlaybackCoordinator 通过它调整音量和停止播放）
 */
interface MusicPlayerInterface {
    fun setVolume(volume: Float)
    fun getCurrentVolume(): Float
    fun stopPlayback()
}

/**
 * 音效播放器接口（PlaybackCoordinator 通过它暂停、恢复、调整音量和停止播放）
 */
interface EffectPlayerInterface {
    fun pause()
    fun resume()
    fun setVolume(volume: Float)
    fun getCurrentVolume(): Float
    fun stopPlayback()
}

/**
 * 音乐播放模式：顺序、单曲循环、随机
 */
enum class PlayMode {
    SEQUENCE,
    LOOP,
    RANDOM
}

/**
 * 设置数据源；无效时先释放这个新建的播放器，再把异常抛给调用者
 */
internal fun MediaPlayer.setDataSourceOrRelease(path: String) {
    try {
        setDataSource(path)
    } catch (e: Exception) {
        // Releasing before rethrowing keeps a failed new player from leaking; the caller must not
        // use it afterwards.
        release()
        throw e
    }
}
