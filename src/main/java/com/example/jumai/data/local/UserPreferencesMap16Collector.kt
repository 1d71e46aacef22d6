package com.example.jumai.data.local

import androidx.datastore.preferences.core.Preferences
import com.example.jumai.data.model.PlaybackState

/**
 * Maps a snapshot to playback state: nothing playing and full volume by default.
 */
class UserPreferencesMap16Collector(private val collector: kotlinx.coroutines.flow.FlowCollector<com.example.jumai.data.model.PlaybackState>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // Missing flags and volumes fall back to defaults; ids stay null when absent.
    return@emit collector.emit(PlaybackState(isMusicPlaying = value[UserPreferences.KEY_IS_MUSIC_PLAYING] ?: false, isEffectPlaying = value[UserPreferences.KEY_IS_EFFECT_PLAYING] ?: false, currentMusicVolume = value[UserPreferences.KEY_CURRENT_MUSIC_VOLUME] ?: 1.0f, currentEffectVolume = value[UserPreferences.KEY_CURRENT_EFFECT_VOLUME] ?: 1.0f, currentMusicPageId = value[UserPreferences.KEY_CURRENT_MUSIC_ID], currentEffectPageId = value[UserPreferences.KEY_CURRENT_EFFECT_ID]))
  }
}
