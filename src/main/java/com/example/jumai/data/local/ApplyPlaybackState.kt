package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.example.jumai.data.model.PlaybackState

/**
 * Writes the whole playback state in one edit. A null music or effect id is stored as -1, so
 * readers must treat -1 as "nothing selected".
 */
private fun applyPlaybackState(preferences: MutablePreferences, state: PlaybackState) {
    val currentMusicId = state.currentMusicId
    preferences[UserPreferences.KEY_CURRENT_MUSIC_ID] = currentMusicId ?: -1

    val currentEffectId = state.currentEffectId
    preferences[UserPreferences.KEY_CURRENT_EFFECT_ID] = currentEffectId ?: -1

    val isMusicPlaying = state.isMusicPlaying
    preferences[UserPreferences.KEY_IS_MUSIC_PLAYING] = isMusicPlaying
    val isEffectPlaying = state.isEffectPlaying
    preferences[UserPreferences.KEY_IS_EFFECT_PLAYING] = isEffectPlaying

    val originalMusicVolume = state.originalMusicVolume
    // The original volumes, not any adjusted ones, are saved as the current volumes.
    preferences[UserPreferences.KEY_CURRENT_MUSIC_VOLUME] = originalMusicVolume
    val originalEffectVolume = state.originalEffectVolume
    preferences[UserPreferences.KEY_CURRENT_EFFECT_VOLUME] = originalEffectVolume
}
