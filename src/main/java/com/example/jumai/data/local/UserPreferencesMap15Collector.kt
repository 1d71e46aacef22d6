package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import com.example.jumai.data.model.AudioSettings

/**
 * Builds a full settings object per snapshot; each field falls back independently when its key is
 * absent.
 */
class UserPreferencesMap15Collector(private val collector: kotlinx.coroutines.flow.FlowCollector<com.example.jumai.data.model.AudioSettings>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Missing values fall back to the default settings.
    return@emit collector.emit(AudioSettings(isMutexPlaybackEnabled = value[UserPreferences.KEY_MUTEX_PLAYBACK_ENABLED] ?: true, musicVolumeWhenMixed = value[UserPreferences.KEY_MUSIC_VOLUME_WHEN_MIXED] ?: 0.6f, effectVolumeWhenMixed = value[UserPreferences.KEY_EFFECT_VOLUME_WHEN_MIXED] ?: 1.0f, savedMusicVolume = value[UserPreferences.KEY_SAVED_MUSIC_VOLUME] ?: 1.0f, savedEffectVolume = value[UserPreferences.KEY_SAVED_EFFECT_VOLUME] ?: 1.0f, lastMusicVolume = value[UserPreferences.KEY_SAVED_MUSIC_VOLUME] ?: 1.0f, lastEffectVolume = value[UserPreferences.KEY_SAVED_EFFECT_VOLUME] ?: 1.0f))
  }
}
