package com.example.jumai.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.example.jumai.data.model.AudioSettings

/**
 * Writes every field of the settings, overwriting both the mixed volumes and the saved volumes in
 * one edit.
 */
internal fun updateAudioSettings(settings: AudioSettings, preferences: MutablePreferences) {
    preferences[UserPreferences.KEY_MUTEX_PLAYBACK_ENABLED] = settings.mutexPlaybackEnabled
    preferences[UserPreferences.KEY_MUSIC_VOLUME_WHEN_MIXED] = settings.musicVolumeWhenMixed
    preferences[UserPreferences.KEY_EFFECT_VOLUME_WHEN_MIXED] = settings.effectVolumeWhenMixed
    preferences[UserPreferences.KEY_SAVED_MUSIC_VOLUME] = settings.savedMusicVolume
    preferences[UserPreferences.KEY_SAVED_EFFECT_VOLUME] = settings.savedEffectVolume
}
