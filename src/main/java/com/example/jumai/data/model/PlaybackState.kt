/*
 * Immutable, serializable record of music and effect playback flags, their stored volumes and
 * optional audio ids.
 */
package com.example.jumai.data.model

import kotlinx.serialization.Serializable

/**
 * Defaults mean nothing is playing, both volumes are 1.0f and no audio id is set.
 */
@Serializable
data class PlaybackState(
    val isMusicPlaying: Boolean = false,
    val isEffectPlaying: Boolean = false,
    val originalMusicVolume: Float = 1.0f,
    val originalEffectVolume: Float = 1.0f,
    val musicAudioId: Int? = null,
    val effectAudioId: Int? = null
)
