package com.example.jumai.data.model

/**
 * 音频播放设置：互斥开关、同时播放时的音量、保存的原始音量
 */
data class AudioSettings(
    val mutexPlaybackEnabled: Boolean = true,
    val musicVolumeWhenMixed: Float = 0.6f,
    val effectVolumeWhenMixed: Float = 1.0f,
    val savedMusicVolume: Float = 1.0f,
    val savedEffectVolume: Float = 1.0f
)
